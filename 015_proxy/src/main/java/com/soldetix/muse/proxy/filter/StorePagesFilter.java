/*
 * Records each proxied page while still passing it through unchanged. The request stage captures
 * the request, the first requested location seen and the navigation session's rewriting pattern,
 * and it switches on the content stage. The reply stage copies the reply's headers and status into
 * a separate Reply. run() then reads the whole body from the input object stream, hands it with
 * the captured values to MuseProxyPageRecorder.storePage, and writes the same bytes on. Both
 * filter stages and both stream setters must run before run(), which reads in, out, request and
 * reply.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.core.ContentFilter;
import com.soldetix.muse.proxy.core.FilterException;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.ReplyFilter;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.core.RequestFilter;
import com.soldetix.muse.proxy.io.CustomByteArrayOutputStream;
import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.io.ObjectStreamToInputStream;
import com.soldetix.muse.proxy.io.ObjectStreamToOutputStream;
import com.soldetix.muse.proxy.io.OutputObjectStream;
import com.soldetix.muse.proxy.recording.MuseProxyPageRecorder;
import com.soldetix.muse.proxy.session.NavigationSession;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.IOException;
import java.util.Enumeration;

//------------------------------------------------------------------------------
//------------------------------------------------------------------------------

public class StorePagesFilter implements RequestFilter, ReplyFilter, ContentFilter
{

    Handler handler;

    /**
     * Set only by filter(Request): true for a non-null request, false otherwise.
     */
    private boolean needsFiltration = false;

    Prefs prefs;
    InputObjectStream in = null;
    OutputObjectStream out = null;
    Reply reply;
    Request request;
    /**
     * Taken from the RequestedLocation attribute of the first non-null request that reaches this
     * instance, and never overwritten once set.
     */
    String currentUrl = null;
    String rewritingPattern = null;
    StorePages factory;

    //..........................................................................

    StorePagesFilter(StorePages factory)
    {
        this.factory = factory;
    }

    //..........................................................................

    //ETAPA 1
    
   
    @Override
    public void filter(Request request) throws FilterException
    {
        // Reset first, so a null request leaves the content stage switched off.
        needsFiltration = false;

        if (request != null)
        {
            needsFiltration = true;

            if (currentUrl == null)
                currentUrl = (String) request.getAttribute("RequestedLocation");
            
            NavigationSession navigationSession = request.getNavigationSession();

            if (navigationSession != null)
                rewritingPattern = (String) navigationSession.getProperty("REWRITING_PATTERN", false);
        }

        this.request = request;
    }

    @Override
    public void setPrefs(Prefs prefs)
    {
        this.prefs = prefs;
    }

    //...........................................................................

    // ETAPA 2
    
    @Override
    public void filter(Reply reply) throws FilterException
    {
        // A fresh Reply receives the header values and status fields, so the recorder later gets
        // them as they stood at this stage; the body is not copied here.
        this.reply = new Reply();

        Enumeration<String> e = reply.getHeaders();

        while (e.hasMoreElements())
        {
            String headerName = e.nextElement();
            int headerCount = reply.getHeaderValueCount(headerName);

            // A header may carry several values, and each one is copied by index in order.
            for (int i = 0; i < headerCount; i++)
                this.reply.addHeaderField(headerName, reply.getHeaderField(headerName, i));
        }

        this.reply.setSession(reply.getSession());
        this.reply.setNavigationSessionID(reply.getNavigationSessionID());
        this.reply.setStatusCode(reply.getStatusCode());
        this.reply.setStatusLine(reply.getStatusLine());
    }

    //...........................................................................

    // EXTRA 
    
    @Override
    public boolean needsFiltration(Request request, Reply reply)
    {
        // Both arguments are ignored; the answer is the flag set in the request stage.
        return needsFiltration;
    }

    //..........................................................................

    
     // ETAPA 3
        
    @Override
    public void setInputObjectStream(InputObjectStream in)
    {
        this.in = in;
    }

    @Override
    public void setOutputObjectStream(OutputObjectStream out)
    {
        this.out = out;
    }

    //..........................................................................

    @Override
    public void run()
    {
        byte buf[] = new byte[8192];
        
        int i = 0;

        Thread.currentThread().setName(toString());
        ObjectStreamToInputStream inputStream = new ObjectStreamToInputStream(in);
        ObjectStreamToOutputStream outputStream = new ObjectStreamToOutputStream(out);

        try
        {
            CustomByteArrayOutputStream content = new CustomByteArrayOutputStream();

            // The whole body is held in memory before anything is written, so nothing reaches the
            // client until the input ends.
            while ((i = inputStream.read(buf)) != -1)
                content.write(buf, 0, i);

            if (content != null && content.size() > 0)
            {
                // The page is stored before it is forwarded, so it is recorded even if writing to
                // the client then fails; an empty body is neither stored nor written.
                MuseProxyPageRecorder.storePage(this.request, this.reply, content.getBuffer(), content.size(), this.currentUrl, this.rewritingPattern);

                outputStream.write(content.getBuffer(), 0, content.size());
                outputStream.flush();
            }
        } catch(IOException ioe)
        {
            // An IOException from reading or writing is only logged at level 1 with its stack
            // trace; the output is still closed below.
            MuseProxy.log(1, this, MuseProxyServerUtils.getStackTrace(ioe));
        } finally
        {
            try
            {
                // Closing out in every case ends the reply stream, including after an empty body
                // or an error.
                out.flush();
                out.close();
            } catch(IOException ioe){}
        }

        buf = null;
    }

    @Override
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }
}
