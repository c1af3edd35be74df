// Stand-in for the System Console host program: an address made by IMemoryService.createAddress.
package com.torrazo.systemconsole.core;

public interface IAddress {
}
