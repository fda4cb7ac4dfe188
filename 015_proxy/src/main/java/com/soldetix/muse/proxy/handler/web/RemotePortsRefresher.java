/*
 * Keeps one shared registry of WebModuleRewrittenRequest objects keyed by identifier and fills
 * each one's remote port rules from the REMOTE_PORTS element of its default JAAS user in the hosts
 * file named by the HOSTS_FILE option. refresh reads that file's current metadata and reloads only
 * when it differs from the metadata recorded after the last load that did not throw. load
 * serializes reloads through a fair lock, waiting up to 60 seconds before giving up.
 * getRemotePorts4Source hands out the rules of a registered request flagged to use remote ports
 * for sources. Load and refresh failures are logged rather than propagated.
 */
package com.soldetix.muse.proxy.handler.web;

import com.soldetix.muse.proxy.core.HostsEditor;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.refresh.Refresher;
import com.soldetix.muse.proxy.handler.web.context.IPRule;
import com.soldetix.muse.proxy.handler.web.context.navigationmanager.WebModuleRewrittenRequest;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemotePortsRefresher extends Refresher {

    /**
     * Created eagerly in the static block, so getInstance returns the same non-null object from
     * first class use.
     */
    private static RemotePortsRefresher instance = null;
    static {
        instance = new RemotePortsRefresher();
    }

    /**
     * A ConcurrentHashMap lets add run while loadImpl iterates the values without a
     * ConcurrentModificationException.
     */
    private Map<String, WebModuleRewrittenRequest> targets = new ConcurrentHashMap<>();
    /**
     * Stays null until a loadImpl call completes without throwing; refresh compares fresh metadata
     * against it.
     */
    private ConfigurationFileMetadata lastFileMetadata = null;
    /**
     * Fair mode hands the lock to waiting loaders in arrival order.
     */
    private final ReentrantLock rpLoadLock = new ReentrantLock(true);

    private RemotePortsRefresher() {

    }

    public static RemotePortsRefresher getInstance() {
        return instance;
    }

    /**
     * A null request or identifier is silently ignored; a second request with the same identifier
     * replaces the first.
     */
    public void add(WebModuleRewrittenRequest wmr) {
        if (null != wmr && null != wmr.getIdentifier()) {
            targets.put(wmr.getIdentifier(), wmr);
        }
    }

    /**
     * Any exception, including NoSuchElementException when no request is flagged, yields null, as
     * does a flagged request whose rules were set to null. With several flagged requests, the one
     * picked depends on the map's iteration order.
     */
    public IPRule[] getRemotePorts4Source() {
        try {
            return targets.values()
                    .stream()
                    .filter(wmr -> wmr.useRemotePorts4Sources())
                    .findFirst()
                    .get()
                    .getRemotePorts();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * A null argument makes loadImpl read the hosts file metadata itself.
     */
    public void load(ConfigurationFileMetadata fileMetadata) {
        boolean acquiredLock = false;
        try {
            // If another load holds the lock for more than 60 seconds, this call is skipped and
            // only logged.
            if (acquiredLock = rpLoadLock.tryLock(60, TimeUnit.SECONDS)) {
                loadImpl(fileMetadata);
            } else {
                MuseProxy.log(1, this, "Navigation Manager Remote Ports cannot be refreshed because another refresh action, which has not finished, is in progress.");
            }
        } catch (InterruptedException e) {
            MuseProxy.log(1, this, "Navigation Manager Remote Ports refreshing process was interrupted.");
        } finally {
            // Unlocking a ReentrantLock that this thread does not hold throws
            // IllegalMonitorStateException, so release only after a successful tryLock.
            if (acquiredLock) {
                rpLoadLock.unlock();
            }
        }
    }

    private void loadImpl(ConfigurationFileMetadata fileMetadata) {
        try {
            if (fileMetadata == null) {
                fileMetadata = ConfigurationFileMetadata.getConfigurationFileMetadata(new File(MuseProxy.getOptions().getString("HOSTS_FILE")));
            }
            HostsEditor hostsEditor = new HostsEditor(MuseProxy.getOptions().getString("HOSTS_FILE"));
            // Every registered request is rewritten: one whose user node is missing gets null
            // rules.
            targets.values().forEach(wmr -> {
                Node userNode = hostsEditor.findUserNode(wmr.getDefaultJAASUserName());
                if (userNode != null) {
                    NodeList listchild = userNode.getChildNodes();
                    int nl = listchild.getLength();
                    boolean haveRemotePorts = false;
                    List<IPRule> portRules = new ArrayList<IPRule>();
                    Node n;
                    for (int i = 0; i < nl; i++) {
                        n = listchild.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            // Only the first REMOTE_PORTS child counts, because the break below
                            // stops the scan.
                            if (n.getNodeName().equals("REMOTE_PORTS")) {
                                haveRemotePorts = true;
                                NodeList remotePorts = n.getChildNodes();
                                int nlrp = remotePorts.getLength();
                                Node n2;
                                for (int j = 0; j < nlrp; j++) {
                                    n2 = remotePorts.item(j);
                                    // ALLOW and DENY elements are kept in document order; other
                                    // children are skipped, and an empty element gives a rule with
                                    // a null value.
                                    if (n2.getNodeType() == Node.ELEMENT_NODE && ((n2.getNodeName().equals("ALLOW") || n2.getNodeName().equals("DENY")))) {
                                        String currentPort = n2.getFirstChild() != null ? n2.getFirstChild().getNodeValue() : null;
                                        portRules.add(new IPRule(n2.getNodeName(), currentPort));
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // A REMOTE_PORTS element with no ALLOW or DENY children yields an empty array,
                    // which differs from the null set when the element is absent.
                    if (haveRemotePorts) {
                        wmr.setRemotePorts(portRules.toArray(new IPRule[portRules.size()]));
                    } else {
                        wmr.setRemotePorts(null);
                    }
                } else {
                    wmr.setRemotePorts(null);
                }
            });
            // Recorded only after every request was updated; if anything threw, the old metadata
            // stays and the next refresh retries the load.
            lastFileMetadata = fileMetadata;
        } catch (Throwable t) {
            MuseProxy.log(1, this, "Navigation Manager Remote Ports load action has failed: "
                    + MuseProxyServerUtils.getStackTrace(t));
        }
    }

    public void refresh() throws Exception {
        try {
            ConfigurationFileMetadata fileMetadata
                    = ConfigurationFileMetadata.getConfigurationFileMetadata(new File(MuseProxy.getOptions().getString("HOSTS_FILE")));

            // Passing the fresh metadata on spares loadImpl a second read of the file.
            if (!fileMetadata.equals(lastFileMetadata)) {
                load(fileMetadata);
            }
       } catch (Throwable t) {
            MuseProxy.log(1, this, "Navigation Manager Remote Ports refresh action has failed: "
                    + MuseProxyServerUtils.getStackTrace(t));

            MuseProxy.log(1, this, "The Navigation Manager Remote Ports update process encountered errors.");
        }
    }

}
