package com.amazon.redshift.core;

import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.exceptions.ErrorException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The driver's shared parts: the source of its error messages.
 */
public final class PGJDBCDriver
{
    /**
     * The source of the driver's error messages.
     */
    public static final MessageSource s_PostgreSQLMessages =
        new MessageSource(ResourceBundle.getBundle("com.amazon.redshift.core.PGJDBCMessages"));

    private PGJDBCDriver()
    {
    }

    /**
     * Creates errors with the readable message of a {@link PGJDBCMessageKey}, filled with an
     * argument.
     */
    public static final class MessageSource
    {
        private final ResourceBundle m_messages;

        private MessageSource(ResourceBundle messages)
        {
            m_messages = messages;
        }

        /**
         * @param key the name of the message key.
         * @return the error.
         */
        public ErrorException createGeneralException(String key)
        {
            return createGeneralException(key, null, null);
        }

        /**
         * @param key the message key.
         * @return the error.
         */
        public ErrorException createGeneralException(PGJDBCMessageKey key)
        {
            return createGeneralException(key.name(), null, null);
        }

        /**
         * @param key      the message key.
         * @param argument the text that fills the message.
         * @return the error.
         */
        public ErrorException createGeneralException(PGJDBCMessageKey key, String argument)
        {
            return createGeneralException(key.name(), argument, null);
        }

        /**
         * @param key   the message key.
         * @param cause the cause, whose message fills the message.
         * @return the error.
         */
        public ErrorException createGeneralException(PGJDBCMessageKey key, Throwable cause)
        {
            return createGeneralException(key.name(), cause.getMessage(), cause);
        }

        /**
         * @param key      the name of the message key.
         * @param argument the text that fills the message.
         * @param cause    the cause, or null.
         * @return the error.
         */
        public ErrorException createGeneralException(String key, String argument, Throwable cause)
        {
            String message = MessageFormat.format(m_messages.getString(key), argument);
            return new ErrorException(message, cause);
        }
    }
}
