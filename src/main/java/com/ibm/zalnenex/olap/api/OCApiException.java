package com.ibm.zalnenex.olap.api;

import java.sql.SQLException;
import java.util.Vector;

/**
 * An OCApiException is thrown from OC API methods when an exception
 * occurs in the OC Data Engine Stored Procedures.
 * <p>
 * It can also wrap an SQLException.
 */
public class OCApiException extends Exception
{
    // Api info from the stored proc.
    private String                  apiOperation        = null;
    private String                  apiMessageId        = null;
    private String                  apiMessageText      = null;
    /**
     * This starts empty rather than null, so getMessage can always call toArray on it.
     */
    private Vector                  apiMessageTokens    = new Vector();
    // The underlying SQLException.
    private SQLException            sqlException        = null;
    // informational objects.
    private Vector                  vInfoObjects        = null;

    /*
     * Constructor without message text. Message tokens
     * can be added later.
     */
    public OCApiException(String apiOperation, String apiMessageId)
    {
        this.apiOperation = apiOperation;
        this.apiMessageId = apiMessageId;
    }
    
    public OCApiException(String apiOperation, String apiMessageId, String apiMessageText)
    {
        this.apiOperation = apiOperation;
        this.apiMessageId = apiMessageId;
        this.apiMessageText = apiMessageText;
    }
    
    /*
     * Constructor wrapping an SQLException.
     */
    public OCApiException(SQLException exception)
    {
        // Without a message id, getMessage uses the stored-procedure-failed text built from this
        // exception.
        sqlException = exception;
    }

    public void setSqlException(SQLException sqlException)
    {
        this.sqlException = sqlException;
    }

    public SQLException getSQLException()
    {
        return sqlException;
    }

    /*
     * Set the informational objects collected during
     * the execution of the command.
     */
    public void setInfoObjects(Vector vInfoObjs)
    {
        vInfoObjects = vInfoObjs;
    }

    /*
     * Get the informational objects collected during
     * the execution of the command.
     */
    public java.util.Vector getInfoObjects()
    {
        return vInfoObjects;
    }
    
    /*
     * The wrapped error message text.
     */
    public String getMessage()
    {
        // When there is neither a message id nor an SQL exception, the message is an empty string.
        String mMsg = "";
        if (apiMessageId != null)
        {
            // Tokens are passed in the order they were added with addAPIMessageToken.
            Object [] aToks =  apiMessageTokens.toArray();
            String apiMsg = OCMessages.getApiMessage(apiMessageId, aToks);
            String sqlState = "";
            String sqlErrCode = "";
            // Without an SQL exception, the state and error code fields in the message are empty
            // strings.
            if (sqlException != null)
            {
                sqlState = sqlException.getSQLState();
                sqlErrCode = String.valueOf(sqlException.getErrorCode());
            }
            mMsg = OCMessages.getMessage("OC_ERR_API_EXCEPTION_OCCURRED",
                        new String[]{sqlState, sqlErrCode, apiOperation, apiMessageId, apiMsg});
        }
        else if (sqlException != null)
        {
            mMsg = OCMessages.getMessage( "OC_ERR_API_DB2_STORED_PROC_FAILED",

                    new String[] { sqlException.getSQLState(),
                                    String.valueOf( sqlException.getErrorCode()),
                                    sqlException.getLocalizedMessage()} );
        }
        return mMsg;
    }
    
    public boolean cannotAccessAPIStoredProc()
    {
        // Only the SQLSTATE is checked; the vendor error code is ignored.
        return (sqlException != null && sqlException.getSQLState().equals("42724"));
    }
    
    public boolean isCubeViewsOldVersion()
    {
        // This is an exact string comparison; a null message id gives false.
        return (apiMessageId != null && apiMessageId.equals("4039"));
    }
    
    public void addAPIMessageToken(String token)
    {
        apiMessageTokens.add(token);
    }
    
    public String getAPIMessageId()
    {
        return this.apiMessageId;
    }
    
    public String getAPIMessageText()
    {
        return apiMessageText;
    }
    
}  // class OCApiException
