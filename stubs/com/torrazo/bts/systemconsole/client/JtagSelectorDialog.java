// Stand-in for the client of the server that commands the JTAG cables: asks for a board's cable
// only when there is a choice.
package com.torrazo.bts.systemconsole.client;

import java.awt.BorderLayout;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class JtagSelectorDialog extends JDialog {

    private String selectedJtagCableName = "";

    /** With two boards or more, shows the dialog; a modal one blocks until it is closed. */
    public JtagSelectorDialog(JFrame parent, boolean modal, ClientApp clientApp) {
        super(parent, "Select a JTAG cable", modal);
        String[] boards = clientApp.boardInfoArray;
        if (boards.length == 1) {
            selectedJtagCableName = boards[0];
        }
        if (boards.length < 2) {
            return;
        }
        JList<String> list = new JList<String>(boards);
        JButton select = new JButton("Select");
        select.addActionListener(evt -> {
            selectedJtagCableName = Objects.toString(list.getSelectedValue(), "");
            dispose();
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(select, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setVisible(true);
    }

    /** The cable picked, or "" when none was. */
    public String getSelectedJtagCableName() {
        return selectedJtagCableName;
    }
}
