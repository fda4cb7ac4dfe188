package com.soldetix.muse.proxy.handler;

import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.io.CustomByteArrayOutputStream;
import com.soldetix.muse.proxy.util.Cleanable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.management.MBeanServer;

/**
 * Class <B>RequestHandler</B> - defines the 
 * base behavior for a request handler object.
 */
public abstract class RequestHandler implements Cleanable, Cloneable {

    /**
     * The <code>RequestHandlerType</code> associated with this handler.
     */
    protected RequestHandlerType type = null;

    /**
     * The human-readable description of this handler.
     */
    protected String description = null;

    /**
     * The path to the configuration file for this handler.
     */
    protected String configurationFilePath = null;

    /**
     * The parent handler.
     */
    protected Handler parentHandler = null;

    /**
     * The request which is handled.
     */    
    protected Request handledRequest = null;
    
    /**
     * If true, the connection for this request must be kept alive;
     */
    protected boolean keepAlive = false;
    
    /**
     * Create a handler of a given type.
     * 
     * @param type the type of this handler
     * @param description the description of this handler
     * @param configurationFilePath the path to the configuration file for this handler
     */
    public RequestHandler(RequestHandlerType type, String description, String configurationFilePath) {
        this.type = type;
        this.description = description;
        this.configurationFilePath = configurationFilePath;
    }
    
    /**
     * Load the specific handler configuration.
     */
    public abstract void load () throws Exception;

    /**
     * Returns <code>true</code> if the handler can handle the specified request, false otherwise.
     * 
     * @return <code>true</code> if the handler can handle the specified request, false otherwise
     */
    public abstract boolean canHandleRequest (Request request);

    /**
     * Start the specific handler associated with the implementing class.
     */
    public void handleRequest (Handler parentHandler, Request request) throws Exception {
        // Fails before any state is set, because subclasses rely on the parent handler.
        if (parentHandler == null) {
            throw new Exception ("Internal error.");
        }

        // Both must be set before handleRequest () runs, since implementations read them.
        setParentHandler (parentHandler);
        setHandledRequest (request);

        handleRequest ();
    }

    /**
     * Start the specific handler associated with the implementing class.
     */
    public abstract void handleRequest () throws Exception;

    /**
     * Get the type of this <code>RequestHandler</code>.
     * 
     * @return the type of this <code>RequestHandler</code>
     */
    public RequestHandlerType getType () {
        return type;
    }

    /**
     * Get the description of this <code>RequestHandler</code>.
     * 
     * @return the description of this <code>RequestHandler</code>
     */
    public String getDescription () {
        return description;
    }

    /**
     * Get the path to the configuration file for this <code>RequestHandler</code>.
     * 
     * @return the path to the configuration file for this <code>RequestHandler</code>
     */
    public String getConfigurationFilePath () {
      return configurationFilePath;
    }

    /**
     * Set the request whose handle operation will be performed.
     */    
    public void setHandledRequest (Request handledRequest) {
        this.handledRequest = handledRequest;
    }
    
    /**
     * Returns the parent handler.
     */    
    public Handler getParentHandler () {
        return parentHandler;
    }

    /**
     * Set the parent handler.
     */    
    public void setParentHandler (Handler parentHandler) {
        this.parentHandler = parentHandler;
    }
    
    public boolean getKeepAlive () {
        return keepAlive;
    }
    
    public void setKeepAlive (boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Creates and returns a copy of this object.
     */
    @Override
    public Object clone () throws CloneNotSupportedException {
        // Shallow copy: the clone shares type, the parent handler and the handled request with the
        // original.
        RequestHandler clone = (RequestHandler) super.clone ();
        clone.setParentHandler (parentHandler);

        return clone;
    }

    /**
     * Function which sends error reply to client.
     * 
     * @param statusCode the error code
     * @param reasonPhrase the error reason phrase
     * @param localizedContentMessageKey message key corresponding to
     *        the human readable error message
     */
    public void sendErrorReplyToClient (int statusCode, String reasonPhrase, String localizedContentMessageKey) {
        sendErrorReplyToClient (statusCode, reasonPhrase, localizedContentMessageKey, null);
    }

    /**
     * Function which sends error reply to client.
     * 
     * @param statusCode the error code
     * @param reasonPhrase the error reason phrase
     * @param localizedContentMessageKey message key corresponding to
     *        the human readable error message
     * @param stylesheetLocation stylesheet's location on server
     */
    public void sendErrorReplyToClient (int statusCode, String reasonPhrase, String localizedContentMessageKey, String stylesheetLocation) {
        // Without a parent handler the error is not sent at all.
        if (parentHandler != null) {
            parentHandler.error (statusCode, reasonPhrase, localizedContentMessageKey, null, stylesheetLocation, null, null, true);
        }
    }

    /**
     * Reads the body of the reply in chuncked mode.
     * 
     * This function should read the body from the stream until the end of it,
     * set the size of the content in the reply object and should return the
     * content of the reply.
     * 
     * @return the data received
     * 
     * @throws IOException
     */
    public InputStream readChunkedTransfer (Reply reply, InputStream inputStream) throws IOException {
        // Chunk sizes are read until one is zero or less, and their sum becomes Content-Length.
        // For example, chunks of 5 and 3 bytes give Content-Length 8. The parent handler's total
        // is updated before each chunk is copied, so it already includes that chunk.
        CustomByteArrayOutputStream content = new CustomByteArrayOutputStream (8192);

        int chunkSize = 0;
        int contentLength = 0;
        if (parentHandler != null) {
            parentHandler.setTotalBytes (contentLength);
        }
        
        while ((chunkSize = reply.getChunkSize (inputStream)) > 0) {
            contentLength += chunkSize;
            if (parentHandler != null) {
                parentHandler.setTotalBytes (contentLength);
            }
            
            // copy does nothing without a parent handler, so the content stays empty while sizes
            // are still counted.
            copy (inputStream, content, chunkSize, false);

            // Consumes the line ending that follows each chunk's data, so the next read starts at
            // a chunk size.
            Reply.readLine (inputStream);
        }

        // The footer is read so that no part of this reply is left in the stream.
        reply.getChunkedFooter (inputStream);

        // The body is now plain, so the header must describe a fixed length instead of chunking.
        reply.removeHeaderField ("Transfer-Encoding");
        reply.setHeaderField ("Content-Length", contentLength);

        ByteArrayInputStream result = new ByteArrayInputStream (content.getBuffer ());

        return result;
    }
    
    /**
     * Copies the data from an inputStream to an outputStream.
     * 
     * @param is the input stream
     * @param os the output stream
     * @param length the length of the data
     * @param monitored whether the copy is monitored
     * 
     * @throws IOException
     */
     public void copy (InputStream is, OutputStream os, int length, boolean monitored) throws IOException {
        if (parentHandler != null) {
            parentHandler.copy (is, os, length, monitored);
        }
    }
    
    @Override
    public void clean () {
        // Only per-request references are dropped; type, description and configuration path stay.
        parentHandler  = null;
        handledRequest = null;
    }
    
    
	public abstract void registerMBean (MBeanServer mBeanServer, String parentMBeanID) throws Exception;
        
}
