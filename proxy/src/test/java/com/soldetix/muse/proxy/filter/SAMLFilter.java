/*
 * Stands in for the content filter the SAML module uses and copies the page the engine produces to
 * the client byte for byte. The engine hands in both object streams through the setters and then
 * calls run. run wraps them as byte streams and copies until the input ends. Prefs and the handler
 * are ignored.
 */
package com.soldetix.muse.proxy.filter;

import com.soldetix.muse.proxy.core.ContentFilter;
import com.soldetix.muse.proxy.core.Handler;
import com.soldetix.muse.proxy.core.Prefs;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.handler.web.context.application.WebModuleSAML;
import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.io.ObjectStreamToInputStream;
import com.soldetix.muse.proxy.io.ObjectStreamToOutputStream;
import com.soldetix.muse.proxy.io.OutputObjectStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays the filters library in the tests: the SAML module sends the pages of the servlet engine
 * through this filter, which passes them on unchanged.
 */
public class SAMLFilter implements ContentFilter {

    /**
     * Both are set through the setters before run and are only used there.
     */
    private InputObjectStream in;
    private OutputObjectStream out;

    /**
     * Takes the module, request and reply but keeps none of them.
     */
    public SAMLFilter(WebModuleSAML module, Request request, Reply reply) {
    }

    @Override
    public void run() {
        // Closing both wrappers when the copy stops ends the output, whether the copy finished or
        // failed.
        try (InputStream input = new ObjectStreamToInputStream(in); OutputStream output = new ObjectStreamToOutputStream(out)) {
            input.transferTo(output);
        } catch (IOException e) {
            // the client sees a short page
        }
    }

    @Override
    public boolean needsFiltration(Request request, Reply reply) {
        // Always true, so every reply offered to it goes through run.
        return true;
    }

    @Override
    public void setInputObjectStream(InputObjectStream in) {
        this.in = in;
    }

    @Override
    public void setOutputObjectStream(OutputObjectStream out) {
        this.out = out;
    }

    @Override
    public void setPrefs(Prefs prefs) {
    }

    @Override
    public void setHandler(Handler handler) {
    }
}
