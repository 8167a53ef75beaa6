/*
 * Keeps the wrapped exception's message and cause, but not that exception itself.
 */
package ch.abacus.abaclient.client.parsing.jnlp;

public class ParsingException extends Exception
{
    public ParsingException(Exception orginalException)
    {
        super(orginalException.getMessage(),orginalException.getCause());
    }
    public ParsingException(String message)
    {
        this(new Exception(message));
    }
}
