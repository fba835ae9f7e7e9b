package com.amazon.jdbc.communications.interfaces;

import com.amazon.support.exceptions.ErrorException;

/**
 * Stand-in for a vendor SDK type: told when the connection's socket is closed by a failure.
 */
public interface SocketCloseListener
{
    /**
     * @param exception the error that closed the socket.
     */
    void socketClosed(ErrorException exception);
}
