/*
 * Multicasts an SSDP M-SEARCH for media renderers from a given interface address through
 * SsdpSearchTask, then turns the raw replies into address and location-line pairs. collectDevices
 * stops the search, keeps one reply per sender address, keeps only replies with a line containing
 * "location", and stores how many it kept. getCount returns that stored number, which is 0 until
 * collectDevices has run.
 */
package com.dalratix.avsetupguide.plugin;

import java.util.Arrays;
import java.util.Locale;

public class SsdpDiscovery extends SsdpSearchTask {

    private int deviceCount;

    /**
     * SSDP search
     * @param addr : IP address
     */
    public void startSearch(String addr) {
        // MX asks devices to answer within 3 seconds, and ST limits replies to MediaRenderer:1
        // devices.
        final String message =
		        "M-SEARCH * HTTP/1.1\r\n" +
		        "MX: 3\r\n" +
		        "HOST: 239.255.255.250:1900\r\n" +
		        "MAN: \"ssdp:discover\"\r\n" +
		        "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
		        "\r\n";
        super.setup( addr, message );
        // AsyncTask allows execute only once per instance, so each search needs a new
        // SsdpDiscovery.
        super.execute();
    }

    /**
     * After SSDP search, the collected information of the device list is analyzed.
     * @param :none
     * @return :the devices
     */
    public String[][] collectDevices() {
        final int     MAX_BUF  = 64;
        final String  cDevTag  = "location";
        final String  cNewLine = "\r\n";
              int     idx;
              int     valid;
              int     ofs;
        String[][]    devices = new String[ MAX_BUF ][ 2 ];
        String[]      addr    = new String[ MAX_BUF ];
        String[]      responses = new String[ MAX_BUF ];
        String        location = null;
        
        ofs = 0;
        
        // Stop searching.
        super.cancelSearch();
        
        // Wait for buffering.
        try {
            Thread.sleep( 200 );
        } catch ( InterruptedException e ) {
            
        }
        
        // super.getCount is the raw reply count kept by the search task, not the filtered
        // deviceCount.
        idx = super.getCount();
        for ( int i=0; i < idx; i++ ) {
            String sAdd  = super.getAddress( i );
            String sData = super.getResponse( i );
            
            valid = 1; // default accept
            // Unfilled slots of addr are null, so the check only matches addresses kept so far.
            // Example: replies from .5, .7 and .5 keep the first .5 and the .7.
            if ( Arrays.asList( addr ).contains( sAdd ) ) {
                valid = 0;
            }
        
            if ( valid == 1 ) {
                addr[ ofs ] = sAdd;
                responses[ ofs ] = sData;
                ofs++;
            }
        }
        
        idx = 0;
        for ( int i=0; i < ofs; i++ ) {
            valid = 0;
            String sData = responses[ i ];
            String[] sTempArray = sData.split( cNewLine, 0 );
            
            for ( int j=0; j < sTempArray.length; j++ ) {
                String sTempTag = sTempArray[ j ].toLowerCase(Locale.ENGLISH);
                // The match ignores case and may fall anywhere in the line. If several lines
                // match, the last one wins, stored in its original case.
                int iTemp = sTempTag.indexOf( cDevTag );
                if ( iTemp != -1 ) {
                    valid = 1;
                    location = sTempArray[ j ];
                }
            }
            if ( valid == 1 ) {
                devices[ idx ][ 0 ] = addr[ i ];
                devices[ idx ][ 1 ] = location;
                idx++;
            }
        }
        
        // Set last, so getCount reflects the filtered list returned here.
        deviceCount = idx;
        
        return devices;
    }
    
    /**
     * Returns the number of SSDP devices on the network.
     * @param :none
     * @return :the number of devices
     */
    @Override
    public int getCount() {
        return deviceCount;
    }
    
}
