/*
 * Maps a connection type and state to the upper-case text shown by ObdStatusView. The outer switch
 * picks the set of wording (vehicle link or portal call) and the inner switch picks the state.
 * ERROR_WITH_RESOLVE_BTN and ERROR share one message in both sets.
 */
package com.mivolix.android.transitcheck.ui_ux;

public class StatusMessages
{
    public static String getStatusMessage(ConnectionType type, ObdStatusView.ConnectionState state)
    {
        // INITIAL matches no inner case, so for that state this starting value is what gets
        // returned.
        String message = "";

        // Switching on a null type throws NullPointerException, so callers must pass a type.
        switch (type)
        {
            case BLUETOOTH:
            {
                switch (state)
                {
                    case TRYING:
                        message = "TRYING TO CONNECT TO VEHICLE";

                        break;

                    // This empty case falls through to ERROR, which gives both states the same
                    // text.
                    case ERROR_WITH_RESOLVE_BTN:

                    case ERROR:
                        message = "ERROR CONNECTING TO VEHICLE";

                        break;

                    case SUCCEEDED:
                        message = "VEHICLE CONNECTION SUCCEEDED";

                        break;

                    case FAILED:
                        message = "VEHICLE CONNECTION FAILED";

                        break;
                }

                break;
            }

            case WEB_SERVICE:
            {
                switch (state)
                {
                    case TRYING:
                        message = "TRYING TO CALL PORTAL";

                        break;

                    case ERROR_WITH_RESOLVE_BTN:

                    case ERROR:
                        message = "INTERNET CONNECTION ERROR";

                        break;

                    case SUCCEEDED:
                        message = "CALL TO PORTAL SUCCEEDED";

                        break;

                    case FAILED:
                        message = "CALL TO PORTAL FAILED";

                        break;
                }

                break;
            }
        }

        return message;
    }

    public enum ConnectionType
    {
        BLUETOOTH,

        WEB_SERVICE
    }
}
