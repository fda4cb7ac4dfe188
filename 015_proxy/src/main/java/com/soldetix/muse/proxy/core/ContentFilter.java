package com.soldetix.muse.proxy.core;

import com.soldetix.muse.proxy.io.InputObjectStream;
import com.soldetix.muse.proxy.io.OutputObjectStream;

/**
 * A filter that runs on its own thread over the content of a reply, reading it from one object
 * stream and writing the result to the next.
 */
public interface ContentFilter extends Filter, Runnable {

    public boolean needsFiltration(Request request, Reply reply);

    public void setInputObjectStream(InputObjectStream in);

    public void setOutputObjectStream(OutputObjectStream out);
}
