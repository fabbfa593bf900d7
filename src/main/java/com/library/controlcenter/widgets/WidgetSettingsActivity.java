/*
 * Hosts the widget settings list and handles the runtime permissions some widgets need before they
 * can be switched on. The adapter calls the request methods. If every needed permission is already
 * held, the widget toggles at once; otherwise the missing ones are requested, and the result
 * callback toggles the widget on grant or hands a denial to PermissionUtils dialogs. Around each
 * request it sends local broadcasts, TIMED before and END after, so other components can tell a
 * permission prompt is in progress.
 */
package com.library.controlcenter.widgets;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.library.controlcenter.R;
import com.library.controlcenter.util.PermissionUtils;
import com.library.controlcenter.widgets.defaults.WidgetListProvider;

public class WidgetSettingsActivity extends AppCompatActivity implements WidgetAdapter.WidgetActionListener {

    private static final String BROADCAST_ACTION_REQUESTING_PERMISSION_END = "ControlService.BROADCAST_ACTION_REQUESTING_PERMISSION_END";
    private static final String BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED = "ControlService.BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED";

    private static final int PERMISSION_REQUEST_CALENDAR_ACCESS = 3245;
    private static final int PERMISSION_REQUEST_CONTACTS_ACCESS = 3246;
    private static final int PERMISSION_REQUEST_LOCATION_ACCESS = 3247;

    private WidgetAdapter adapter;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_widget_settings );

        RecyclerView contentView = (RecyclerView) findViewById( R.id.widget_recycler );
        contentView.setLayoutManager( new LinearLayoutManager( this ) );
        adapter = new WidgetAdapter( this, this );
        contentView.setAdapter( adapter );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, final String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Signal that the permission request has ended
        LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( BROADCAST_ACTION_REQUESTING_PERMISSION_END ) );

        // END is broadcast first, so even a cancelled request with empty arrays closes the TIMED
        // signal; only then are empty results skipped.
        if ( permissions.length < 1 || grantResults.length < 1 ) {
            return;
        }

        // Only the first result decides here; for contacts the second result is checked separately
        // below.
        boolean granted = ( grantResults[0] == PackageManager.PERMISSION_GRANTED );
        switch ( requestCode ) {
            case PERMISSION_REQUEST_CALENDAR_ACCESS:
                if ( granted ) {
                    adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_CALENDAR );
                } else {
                    // A denial hands the permission to PermissionUtils.PermissionDialogs and
                    // leaves the widget off.
                    PermissionUtils.PermissionDialogs.requestPermission( this, permissions[0] );
                }
                break;
            // Contacts asks for READ_CONTACTS and CALL_PHONE, but only the missing ones are sent,
            // so permissions[0] shows which case this is. Example: with contacts already held and
            // phone missing, the array is [CALL_PHONE], which takes the else-if branch; that
            // branch enables the widget even if the phone permission is refused, then prompts for
            // it.
            case PERMISSION_REQUEST_CONTACTS_ACCESS:
                if ( permissions[0].equals( "android.permission.READ_CONTACTS" ) ) {
                    if ( granted ) {
                        adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_CONTACTS );
                        // With contacts granted, the widget is enabled. If CALL_PHONE was asked
                        // alongside and refused, a dialog is tried, and a toast is shown when
                        // requestPermission returns false.
                        if ( permissions.length > 1 && grantResults.length > 1 &&
                                        permissions[1].equals( Manifest.permission.CALL_PHONE ) &&
                                        grantResults[1] != PackageManager.PERMISSION_GRANTED ) {
                            if ( !PermissionUtils.PermissionDialogs.requestPermission( this, Manifest.permission.CALL_PHONE ) ) {
                                Toast.makeText( this, "Please grant phone permissions to enable one click calls.", Toast.LENGTH_SHORT ).show();
                            }
                        }
                    } else {
                        PermissionUtils.PermissionDialogs.requestPermission( this, permissions[0] );
                    }
                } else if ( permissions[0].equals( Manifest.permission.CALL_PHONE ) ) {
                    adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_CONTACTS );
                    if ( !granted ) {
                        if ( !PermissionUtils.PermissionDialogs.requestPermission( this, permissions[0] ) ) {
                            Toast.makeText( this, "Please grant phone permissions to enable one click calls.", Toast.LENGTH_SHORT ).show();
                        }
                    }
                }
                break;
            case PERMISSION_REQUEST_LOCATION_ACCESS:
                if ( granted ) {
                    adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_LOCATION );
                } else {
                    PermissionUtils.PermissionDialogs.requestPermission( this, permissions[0] );
                }
                break;
        }
    }

    /** Broadcast the permission request */
    @Override
    public void startActivityForResult( Intent requestIntent, int requestCode ) {
        // Applies to every startActivityForResult launched from this activity, whatever the
        // intent, and pairs with the END broadcast in onActivityResult.
        LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED ) );
        super.startActivityForResult( requestIntent, requestCode );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // END goes out before any branch, so every returning result closes the TIMED signal.
        LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( BROADCAST_ACTION_REQUESTING_PERMISSION_END ) );

        // Codes 447, 449 and 445 are matched to calendar, contacts and location; each re-checks
        // the permission now held and toggles the widget only if it is present.
        switch ( requestCode ) {
            case 447:
                if ( PermissionUtils.hasCalendarPermission( this ) ) {
                    adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_CALENDAR );
                }
                break;

            case 449:
                if ( PermissionUtils.hasContactsPermission( this ) ) {
                    adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_CONTACTS );
                }
                break;

            case 445:
                if ( PermissionUtils.hasLocationPermission( this ) ) {
                    adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_LOCATION );
                }
                break;

            default:
                com.debug.log.Logger.log( "WidgtSettings", "Unresolved request code: " + requestCode );
                break;
        }
        // Every result is logged with its codes and data before super runs, including unmatched
        // codes.
        com.debug.log.Logger.logValues( "WidgtSettings", requestCode, resultCode, data );
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void requestCalendarPermission() {
        // True means READ_CALENDAR is already held, so the widget toggles now; false means a
        // request is pending and onRequestPermissionsResult finishes the job.
        if ( requestPermission( PERMISSION_REQUEST_CALENDAR_ACCESS, Manifest.permission.READ_CALENDAR ) ) {
            adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_CALENDAR );
        }
    }

    @Override
    public void requestContactsPermission() {
        // Both permissions must be held to toggle at once; if either is missing, only the missing
        // ones are requested.
        if ( requestPermission( PERMISSION_REQUEST_CONTACTS_ACCESS, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE ) ) {
            adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_CONTACTS );
        }
    }

    @Override
    public void requestLocationPermission() {
        if ( requestPermission( PERMISSION_REQUEST_LOCATION_ACCESS, Manifest.permission.ACCESS_FINE_LOCATION ) ) {
            adapter.toggleWidget( WidgetListProvider.PERMISSION_WIDGET_LOCATION );
        }
    }

    /**
     * Returns true only when getMissingPermissions yields an empty array. Otherwise it broadcasts
     * TIMED, requests the missing permissions under requestCode and returns false, so callers must
     * not toggle yet.
     */
    private boolean requestPermission( int requestCode, String... requestedPermissions ) {
        String[] missingPermissions = PermissionUtils.getMissingPermissions( this, requestedPermissions );
        if ( missingPermissions.length > 0 ) {
            LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED ) );
            ActivityCompat.requestPermissions( this, missingPermissions, requestCode );
            return false;
        } else { return true; }
    }

}
