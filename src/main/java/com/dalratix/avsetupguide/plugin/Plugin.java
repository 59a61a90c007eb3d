/*
 * Cordova plugin serving four JavaScript actions: a timed SSDP device search, its cancel, a
 * request sent through RequestSender, and its cancel. Each request kind allows one pending call at
 * a time, held in com_ssdp or com_ync. A second call made while one is pending gets no reply.
 * Results arrive on a Timer thread or through the RequestSender listener. Under SyncLock.lock,
 * whichever path runs first clears the pending context, so each call is answered at most once, and
 * a cancel can make a late result be dropped.
 */
package com.dalratix.avsetupguide.plugin;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Plugin extends CordovaPlugin {

    private static final String PLUGIN_CMD_SSDP  = "ssdp";
    private static final String PLUGIN_CMD_SSDP_CANCEL  = "ssdp_cancel";
    private static final String PLUGIN_CMD_YNC  = "ync";
    private static final String PLUGIN_CMD_YNC_CANCEL  = "ync_cancel";

    /**
     * Positions of the arguments within the JSONArray passed from JavaScript.
     */
    private static final int    PLUGIN_PARAM_SSDP_TIME  = 0;
    private static final int    PLUGIN_PARAM_YNC_URL    = 0;
    private static final int    PLUGIN_PARAM_YNC_AGENT  = 1;
    private static final int    PLUGIN_PARAM_YNC_MSG    = 2;

    /**
     * Shape of one device row: column 0 holds the sender address and column 1 the location line,
     * with room for up to 64 rows.
     */
    private static final int    SSDP_DEV = 2;
    private static final int SSDP_DEV_IPADDR = 0;
    private static final int SSDP_DEV_LOCATION = 1;
    private static final int    SSDP_MAX_DEVICE = 64;

    private static final String MSG_ERR_SSDP_TIME = "ERROR:SSDP:Time";
    private static final String MSG_ERR_SSDP_NETIF = "ERROR:SSDP:Network_Interface";
    private static final String MSG_ERR_YNC = "ERROR:YNC:";
    private static final String MSG_SSDP_DEVICE_START = "*---No.";
    private static final String MSG_SSDP_IP_ADDRESS = "IP Address:";
    private static final String MSG_SSDP_NEW_LINE = "\r\n";
    private static final String MSG_SSDP_DEVICE_END = "*-----*---@@@---\r\n";
    private static final String MSG_SSDP_CANCEL = "SSDP Cancel" ;
    private static final String MSG_YNC_CANCEL = "YNC Cancel" ;
    
        // SSDP
    private SsdpDiscovery hSsdp = null;
    private RequestSender hYnc = null;
    private CallbackContext com_ssdp = null;
    private CallbackContext com_ync = null;
    private Timer timer = null;

    /**
     * Success and error both deliver only while com_ync is still set; after a cancel, the result
     * is dropped.
     */
    private RequestSender.Listener yncCallback =
        new RequestSender.Listener() {
            @Override        
            public void onSuccess( String msg ) {
                synchronized ( SyncLock.lock ) {
                    if ( com_ync != null ) {
                        com_ync.success( msg );
                        com_ync = null;
                    }
                }
            }
            
            @Override        
            public void onError( String msg ) {
                synchronized ( SyncLock.lock ) {
                    if ( com_ync != null ) {
                        String errMsg = MSG_ERR_YNC + msg;
                        
                        com_ync.error( errMsg );
                        com_ync = null;
                    }
                }
            }
        };
    
    // カスタムプラグイン(JS からコールされるプラグインメソッド)
    @Override
    public boolean execute( String action,
                            JSONArray args,
                            CallbackContext cbc) throws JSONException {
        // With no callback context there is nobody to answer, so the call is accepted and ignored.
        if ( cbc == null ) {
            return true;
        }
       
        if ( action.equals( PLUGIN_CMD_SSDP)) {

            // Busy?
            if ( com_ssdp != null ) {
                // The new callback context is never answered; only the first search's context gets
                // the result.
                Log.d("CordovaLog","!!!--- command over");
                return true;
            }
            
            String tm = args.getString( PLUGIN_PARAM_SSDP_TIME );
            // Long.parseLong throws NumberFormatException on non-numeric text, and nothing here
            // catches it.
            long millis = Long.parseLong( tm );
            
            if ( millis <= 0 ) {
                cbc.error( MSG_ERR_SSDP_TIME );
                return true;
            }
            
            WifiAddressReader reader = new WifiAddressReader();
            String nif = reader.getIpAddress(
                (WifiManager) cordova.getActivity().getSystemService( Context.WIFI_SERVICE )
            );
            
            // An empty address means no interface to bind the multicast socket to, so the search
            // is refused.
            if ( nif.length() <= 0 ) {
                cbc.error( MSG_ERR_SSDP_NETIF );
                return true;
            }
            
            // The pending context is stored before the search and the timer start, so the timer
            // task can find it.
            com_ssdp = cbc;
            hSsdp = new SsdpDiscovery();
            hSsdp.startSearch( nif );

            // SSDP(MX)
            timer = new Timer();
            // Fires once, after millis milliseconds. It stops the search, formats the found
            // devices and answers com_ssdp.
            timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        int i, dn;
                        String sResult = "";
                        String[][] devArray = new String[ SSDP_MAX_DEVICE ][ SSDP_DEV ];

                        // for BackGround
                        synchronized ( SyncLock.lock ) {
                            
                            // A null timer means a cancel got the lock first; the task then ends
                            // without replying.
                            if ( timer == null ) {
                                return;
                            }
                            timer = null;

                            if ( hSsdp == null ) {
                                return;
                            }

                            // collectDevices must run before getCount, because it stops the search
                            // and sets the count that getCount returns.
                            devArray = hSsdp.collectDevices();
                            dn       =  hSsdp.getCount();
                            hSsdp    = null;
                        }
                        
                        for ( i=0; i < dn; i++ ) {
                        	// Make a return value.
                            String sDeviceNo = MSG_SSDP_DEVICE_START + String.valueOf( i ) + MSG_SSDP_NEW_LINE;
                            sResult = sResult + sDeviceNo;
                            String sIpAddress = MSG_SSDP_IP_ADDRESS + devArray[ i ][ SSDP_DEV_IPADDR ] + MSG_SSDP_NEW_LINE;
                            sResult = sResult + sIpAddress;
                            String sLocation = devArray[ i ][ SSDP_DEV_LOCATION ] + MSG_SSDP_NEW_LINE;
                            sResult = sResult + sLocation;
                            sResult = sResult + MSG_SSDP_DEVICE_END;
                        }

                        synchronized ( SyncLock.lock ) {
                            if ( com_ssdp != null ) {
                                com_ssdp.success(sResult);
                                com_ssdp = null;
                            }
                        }
                    }
                }, millis
            );
            // The reply comes later from the timer task.
            return true; // Don't reply here
        }
        
        // SSDP cancel
        if ( action.equals( PLUGIN_CMD_SSDP_CANCEL ) ) {
            // Holding the lock keeps this cancel and the timer task from both acting. The pending
            // search context is dropped without any reply, and the cancel call itself always
            // succeeds, even when no search is running.
            synchronized ( SyncLock.lock ) {
                if ( timer != null ) {
                    timer.cancel(); // Aborts execution of SSDP (canceled by JS)
                    timer = null;
                }
                if ( hSsdp != null ) {
                    // Called for its side effect of stopping the search task; the device list is
                    // discarded.
                    hSsdp.collectDevices();
                    hSsdp = null;
                }
                
                if ( com_ssdp != null ) {
                    com_ssdp = null;
                }
                
                cbc.success( MSG_SSDP_CANCEL );
                return true;
            }
        }
                
        if ( action.equals( PLUGIN_CMD_YNC ) ) {
            // A second request while one is pending is ignored and gets no reply.
            if ( com_ync != null ) {
                return true;
            }
            
            com_ync = cbc;

            String url   = args.getString( PLUGIN_PARAM_YNC_URL );
            String agent = args.getString( PLUGIN_PARAM_YNC_AGENT );
            String msg   = args.getString( PLUGIN_PARAM_YNC_MSG );

            hYnc = new RequestSender();
            hYnc.configure( url, agent, msg, yncCallback );
            
            return true;
        }

        if ( action.equals( PLUGIN_CMD_YNC_CANCEL ) ) {
            // cancelRequest is called outside the lock; the lock is taken only to clear com_ync,
            // so any result arriving afterwards finds nothing to answer.
            if ( hYnc != null ) {
                hYnc.cancelRequest();
                hYnc = null;
            }

            synchronized ( SyncLock.lock ) {
                com_ync = null;
            }

            cbc.success( MSG_YNC_CANCEL );
            
            return true;
        }
            
        // Returning false tells Cordova the action is not handled by this plugin.
        return false;
    }
}
