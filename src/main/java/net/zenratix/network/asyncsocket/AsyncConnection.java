/*
 * Runs a line-based TCP client as an AsyncTask. doInBackground connects with a timeout, then reads
 * lines until the stream ends or disconnect is called. Events travel as progress pairs, event name
 * first and data second, so onProgressUpdate calls the ConnectionHandler on the UI thread. write
 * sends one newline-terminated line through the shared writer, and disconnect sets the shared
 * interrupted flag and closes the socket.
 */
package net.zenratix.network.asyncsocket;

import android.os.AsyncTask;

import de.ralvavo.simplevfr.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class AsyncConnection extends AsyncTask<Void, String, Exception> {
	private String host;
	private int port;
	private int timeout;
    private Socket socket;

    private BufferedReader in;
    private BufferedWriter out;

	/**
	 * Set by disconnect or by end of stream; once it is set, later socket errors are no longer
	 * reported.
	 */
	private boolean interrupted = false;
    /**
     * The failure handed to didDisconnect and returned as the task result; null after a normal
     * end.
     */
    private Exception error;

	private ConnectionHandler connectionHandler;

    public AsyncConnection(String host, int port, int timeout, ConnectionHandler handler) {
    	this.host = host;
    	this.port = port;
    	this.timeout = timeout;
    	this.connectionHandler = handler;
    }

	@Override
	protected void onProgressUpdate(String... progress) {
		super.onProgressUpdate(progress);
		Logger.debug(String.format("AsyncConnection - onProgressUpdate: %s", progress[0]));
		// progress[1] is used only for RECEIVEDATA; unknown event names are ignored.
		if(progress[0].equals("CONNECT"))
			connectionHandler.didConnect();
		else if(progress[0].equals("DISCONNECT"))
			connectionHandler.didDisconnect(error);
		else if(progress[0].equals("RECEIVEDATA"))
			connectionHandler.didReceiveData(progress[1]);
	}

	@Override
	protected void onPostExecute(Exception response) {
		super.onPostExecute(response);
		Logger.notice("AsyncConnection - " +
				"Finished communication with the socket. Result = " + response);
	}

	@Override
	protected Exception doInBackground(Void... nothing)	{
		try {
			Logger.debug("AsyncConnection - Opening socket connection.");
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeout);

			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			publishProgress("CONNECT", "");

			// readLine blocks until a full line arrives; a null return means the peer closed the
			// stream and ends the loop.
			while(!interrupted)  {
					String data = in.readLine();
					if(data != null)
						publishProgress("RECEIVEDATA", data);
					else
						interrupted = true;
			}
		} catch(UnknownHostException e) {
		    Logger.notice("AsyncConnection - doInBackground(): " + e.toString());
		    // An error after a requested disconnect is not reported
		    error = !interrupted ? e : null;
		} catch(java.io.IOException e) {
			Logger.notice("AsyncConnection - doInBackground(): " + e.toString());
			error = !interrupted ? e : null;
		} catch (Exception e) {
			Logger.notice("AsyncConnection - doInBackground(): " + e.toString());
			error = !interrupted ? e : null;
		} finally {
	        try {
	        	socket.close();
        		out.close();
	        	in.close();       	
	        } catch (Exception e) {}
		}
		// Published after cleanup on every path, carrying error to the handler.
		publishProgress("DISCONNECT", "");

		return error;
	}


	/**
	 * Before a connection exists out is null, so the NullPointerException catch logs and drops the
	 * data instead of throwing.
	 */
	public void write(String data)  {
		try {
			Logger.debug("AsyncConnection - write(): data = " + data);
			out.write(data+"\n");
			out.flush();
		} catch(java.io.IOException e) {
			Logger.notice("AsyncConnection - write(): " + e.toString());
		} catch(java.lang.NullPointerException e2) {
			Logger.notice("AsyncConnection - write(): " + e2.toString());
		}
	}

	public void disconnect() {
		try {
			Logger.debug("AsyncConnection - Closing the socket connection.");
			interrupted = true;
			if(socket != null) socket.close();
			if(out!=null & in!=null) { out.close(); in.close(); }
			// cancel(true) marks the task cancelled and interrupts its thread; AsyncTask then
			// skips onPostExecute.
			if(!isCancelled()) cancel(true);
		} catch(java.io.IOException e) {
			Logger.notice("AsyncConnection - disconnect(): " + e.toString());
		}
	}
}
