/*
 * Checked exception for parse failures that copies a wrapped exception's message and cause and
 * keeps the wrapped exception itself.
 */
package ch.abacus.abaclient.client.parsing;

public class ParsingException extends Exception
{

    Exception mOrginalException;

    public ParsingException(Exception exception)
    {
        // The wrapped exception's own cause becomes this exception's cause, so the wrapped
        // exception is reachable only through mOrginalException.
        super(exception.getMessage(), exception.getCause());
        this.mOrginalException = exception;
    }

    public ParsingException(String errorString)
    {
        this(new Exception(errorString));
    }

}
