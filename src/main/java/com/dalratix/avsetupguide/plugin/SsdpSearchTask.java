/*
 * AsyncTask that opens a multicast socket on one interface and sends a search message to the SSDP
 * group on port 1900. It then stores the sender address and text of each non-empty reply, up to
 * 64, until it is cancelled. setup must be called before execute. Other threads read the stored
 * replies through getters that lock the task object, and that same lock guards count and the two
 * arrays.
 */
package com.dalratix.avsetupguide.plugin;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class SsdpSearchTask extends AsyncTask< String, Void, Long > {

    /**
     * Number of stored replies; it is written by the worker thread and read by the getters, in
     * both cases under this object's lock.
     */
    private int count;
    private String[] addresses;
    private String[] responses;
    private String interfaceAddress;
    private String searchMessage;
    
    public int getCount() {
        synchronized( this ) {
            return count;
        }
    }
    
    /**
     * Must be called before execute, because search reads both fields.
     */
    public void setup( String addr, String msg ) {
        interfaceAddress = addr;
        searchMessage = msg;
    }
    
    /**
     * A failed step is only logged; the socket is returned even if some steps failed. If it can't
     * be made at all, the rest is skipped and socket stays null.
     */
    private SsdpSocket openSocket( String addr ) {
    	SsdpSocket sock = new SsdpSocket();
        
        try {
            sock.socket = new MulticastSocket();
        } catch ( IOException e ) {
            e.printStackTrace();
            return sock;
        }
       
        try {
            // The SSDP multicast group; if the lookup fails, group stays null.
            sock.group  = InetAddress.getByName( "239.255.255.250" );
        } catch ( java.net.UnknownHostException e ) {
        }
        
        try {
            sock.socket.setInterface( InetAddress.getByName( addr ) );
        } catch ( java.net.SocketException e ) {
            e.printStackTrace();
        } catch ( java.net.UnknownHostException e ) {
            e.printStackTrace();
        }
        
        try {
            sock.socket.joinGroup( sock.group );
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        
        try {
            // A TTL of 4 lets the search datagrams cross at most four router hops.
            sock.socket.setTimeToLive( 4 );
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        
        try {
            // For MulticastSocket, true is a request to disable local loopback of the packets it
            // sends.
            sock.socket.setLoopbackMode( true );
        } catch ( SocketException e ) {
            e.printStackTrace();
        }
        
        return sock;
    }
    
    private DatagramPacket receivePacket( MulticastSocket sock ) {
        // Datagrams longer than 1024 bytes are cut to the buffer size.
        byte[] buf = new byte[ 1024 ];
        DatagramPacket pack = new DatagramPacket( buf, buf.length );
        try {
            // The 100 ms timeout keeps the receive from blocking, so the loop checks for
            // cancellation about every 100 ms; a timeout returns null.
            sock.setSoTimeout( 100 );
            sock.receive( pack );
        } catch ( SocketException e ) {
            pack = null;
        } catch ( IOException e ) {
            pack = null;
        }
        
        return pack;
    }
    
    private void sendMessage( SsdpSocket ssdpSocket, String msg ) {
        byte[] msgBytes = new byte[ 1024 ];
        
        try {
            msgBytes = msg.getBytes( "UTF-8" );
        } catch ( UnsupportedEncodingException e ) {
        }
        
        DatagramPacket dp =
            new DatagramPacket(
                msgBytes,
                msgBytes.length,
                ssdpSocket.group,
                1900
            );
        
        try {
            ssdpSocket.socket.send( dp );
        } catch ( IOException e ) {
        }
    }
    
    /**
     * Sends the search, then resends twice at 500 ms gaps, three sends in all. It keeps receiving
     * until cancelled, or ends at once when there is no socket. It always returns null.
     */
    protected Long search( String... params ) {
        final int RESEND_INTERVAL = 500;
        
        // New arrays and a zero count on each run, so results from an earlier run never mix in.
        addresses = new String[ 64 ];
        responses = new String[ 64 ];
        count   = 0;
        long now = System.currentTimeMillis();
        int retry = 2;
        SsdpSocket sock = openSocket( interfaceAddress );
        if ( sock.socket == null ) {
            return null;
        }
        sendMessage( sock, searchMessage );
        long sentAt = System.currentTimeMillis();
        
        for ( ;; ) {
            synchronized( this ) {
            	if ( isCancelled() ) {
            		break;
            	}
            }
            
            int len = 0;
            InetAddress address = null;
            byte[] data = null;
            DatagramPacket packet = receivePacket( sock.socket );

            if ( packet != null ) {
                len = packet.getLength();
                data = packet.getData();
                address = packet.getAddress();
                
                if ( len > 0 ) {
	                // Replies beyond the 64th are dropped.
	                if ( count < addresses.length ) {
	                    // Address, response and count are updated under one lock, so getters never
	                    // see a count covering a slot that is still half-written.
	                    synchronized( this ) {
	                        addresses[ count ] = address.getHostAddress();
	                        try {
	                            responses[ count ] = new String( data, 0, len, "UTF-8" );
	                            // count grows only after decoding succeeds; otherwise the next
	                            // reply overwrites this address slot.
	                            count++;
	                        } catch ( UnsupportedEncodingException e ) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
                }
            }
            
            now = System.currentTimeMillis();
            
            if ( ( now - sentAt ) > RESEND_INTERVAL ) {
                // resend the command
                if ( retry > 0 ) {
                    sendMessage( sock, searchMessage );
                    retry--;
                    sentAt = now;
                } else {
                    sentAt = now;
                }
            }
        }
        
        sock.socket.close();
        
        return null;
    }
    
    public void cancelSearch() {
        synchronized( this ) {
        	// cancel(true) marks the task cancelled, and the loop in search sees this at its next
        	// check.
        	cancel( true );
        }
    }
    
    public String getAddress( int idx ) {
        synchronized( this ) {
        	// An index at or past count returns an empty string instead of reading an unfilled
        	// slot.
        	return ( idx < count ) ? ( addresses[ idx ] ) : "";
        }
    }
    
    public String getResponse( int idx ) {
        synchronized( this ) {
        	return ( idx < count ) ? ( responses[ idx ] ) : "";
        }
    }
    
    @Override
    protected Long doInBackground( String... params ) {
        return search( params );
    }
}
