// Stand-in for the System Console host program: a service that this project only finds and hands on.
package com.torrazo.systemconsole.core.services;

public interface IByteStreamService {
}
