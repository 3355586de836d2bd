/*
 * Keeps a de-duplicated list of server candidates in memory, built from options and from cached
 * lists. It also reads and writes per-token cached lists and the most recent server in CacheStore.
 * reset clears the list and refills it from configuration. addProfiles appends handshake entries
 * and then backup entries. Only protocol 1 entries are taken from lists, and an entry without a
 * port is expanded into one candidate per standard port.
 */
package com.mi.drariro.sdk.session;

import android.text.TextUtils;

import com.mi.drariro.kv.DrariRoKVStore;
import com.mi.drariro.sdk.support.CacheStore;
import com.mi.drariro.sdk.config.PortConfig;
import com.mi.drariro.sdk.data.DrariRoOptions;
import com.mi.drariro.sdk.data.DrariRoSet;
import com.mi.drariro.sdk.data.ServerProfile;
import com.mi.drariro.sdk.data.ServerProfileSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerProfileStore {

    public final DrariRoOptions options;

    /**
     * List order is insertion order: defaults first after reset, then whatever addProfiles
     * appends.
     */
    public final List<ServerProfile> profiles = Collections.synchronizedList(new ArrayList<ServerProfile>());

    public ServerProfileStore(DrariRoOptions options) {
        this.options = options;
    }

    /**
     * Null profiles are ignored. Duplicates are decided by ServerProfile equality, so an equal
     * candidate added again keeps its first position.
     */
    public final void addProfile(ServerProfile profile) {
        if (null == profile) {
            return;
        }
        if (profiles.contains(profile)) {
            return;
        }
        profiles.add(profile);
    }


    /**
     * If an IpConfig exists, its domain and backup list are used and the options' domain and
     * backup server are not. Without an IpConfig, both plain strings are used. Each domain string
     * is paired with every port in PortConfig.PORTS.
     */
    public final void addDefaultProfiles() {
        if (options.getIpConfig() != null) {
            String domain = options.getIpConfig().getDomain();
            if (!TextUtils.isEmpty(domain)) {
                for (int port : PortConfig.PORTS) {
                    addProfile(new ServerProfile(domain, port));
                }
            }

            List<ServerProfile> backupServers = options.getIpConfig().getBackupIpList();
            if (null != backupServers && backupServers.size() > 0) {
                for (ServerProfile backupServer : backupServers) {
                    // Entries whose protocol is not 1 are skipped.
                    if (backupServer.getProtocol() != 1) {
                        continue;
                    }
                    // A port of 0 or less counts as unset. The entry is expanded into one copy per
                    // standard port, so two standard ports give two candidates. An entry with its
                    // own port is copied once through newProfile.
                    if (backupServer.getServerPort() <= 0) {
                        for (int port : PortConfig.PORTS) {
                            ServerProfile profile = backupServer.newProfile();
                            profile.setServerPort(port);
                            addProfile(profile);
                        }
                    } else {
                        addProfile(backupServer.newProfile());
                    }
                }
            }

        } else {
            String defaultDomain = options.getDomain();
            if (!TextUtils.isEmpty(defaultDomain)) {
                for (int port : PortConfig.PORTS) {
                    addProfile(new ServerProfile(defaultDomain, port));
                }
            }

            String backupServer = options.getBackupServer();
            if (!TextUtils.isEmpty(backupServer)) {
                for (int port : PortConfig.PORTS) {
                    addProfile(new ServerProfile(backupServer, port));
                }
            }
        }
    }

    public final void addProfiles(List<ServerProfile> handshakeList, List<ServerProfile> backupList) {
        if (null != handshakeList && handshakeList.size() > 0) {
            // shuffle reorders the caller's list in place. Order within each group is random, but
            // all handshake candidates come before backup candidates.
            Collections.shuffle(handshakeList);
            for (ServerProfile profile : handshakeList) {
                if (profile.getProtocol() != 1) {
                    continue;
                }
                if (profile.getServerPort() <= 0) {
                    for (int port : PortConfig.PORTS) {
                        ServerProfile portProfile = profile.newProfile();
                        portProfile.setServerPort(port);
                        addProfile(portProfile);
                    }
                } else {
                    addProfile(profile.newProfile());
                }
            }
        }

        if (null != backupList && backupList.size() > 0) {
            Collections.shuffle(backupList);
            for (ServerProfile profile : backupList) {
                if (profile.getProtocol() != 1) {
                    continue;
                }
                if (profile.getServerPort() <= 0) {
                    for (int port : PortConfig.PORTS) {
                        ServerProfile portProfile = profile.newProfile();
                        portProfile.setServerPort(port);
                        addProfile(portProfile);
                    }

                } else {
                    addProfile(profile.newProfile());
                }
            }
        }
    }

    /**
     * Only configured defaults come back. Cached handshake and backup lists must be re-added
     * through addProfiles.
     */
    public void reset() {

        profiles.clear();

        addDefaultProfiles();

    }

    /**
     * Reads the set cached under "backup_ip_set_" plus the token. Returns null, never an empty
     * list, when the set is missing or empty.
     */
    public List<ServerProfile> getBackupProfiles(String serviceToken) {
        @SuppressWarnings("rawtypes")
        DrariRoSet set = CacheStore.getStore(options.getId()).getParcelable("backup_ip_set_" + serviceToken, ServerProfileSet.CREATOR, null);
        if (set != null && !set.isEmpty()) {
            return set.getAll();
        }
        return null;
    }

    /**
     * Same as getBackupProfiles, but for the "handshake_ip_set_" key.
     */
    public List<ServerProfile> getHandshakeProfiles(String serviceToken) {
        @SuppressWarnings("rawtypes")
        DrariRoSet set = CacheStore.getStore(options.getId()).getParcelable("handshake_ip_set_" + serviceToken, ServerProfileSet.CREATOR, null);
        if (set != null && !set.isEmpty()) {
            return set.getAll();
        }

        return null;
    }

    /**
     * A cached profile is returned only if its IP is non-empty and its port is one of
     * PortConfig.PORTS. Otherwise null is returned and the stored entry is left in place.
     */
    public ServerProfile getRecentProfile(String serviceToken) {
        ServerProfile profile = CacheStore.getStore(options.getId()).getParcelable("recent_ip_" + serviceToken, ServerProfile.CREATOR, null);
        if (null == profile) {
            return null;
        }

        String ip = profile.getServerIp();
        int port = profile.getServerPort();

        boolean isPortValid = false;
        for (int stdPort : PortConfig.PORTS) {
            if (port == stdPort) {
                isPortValid = true;
                break;
            }
        }

        if (!TextUtils.isEmpty(ip) && isPortValid) {
            return profile;
        }
        return null;
    }

    public void saveRecentProfile(String serviceToken, String serverIp, int serverPort) {
        DrariRoKVStore sp = CacheStore.getStore(options.getId());
        // An empty IP deletes the token's recent entry. Otherwise the IP and port overwrite it.
        if (TextUtils.isEmpty(serverIp)) {
            sp.edit().remove("recent_ip_" + serviceToken).apply();
        } else {
            ServerProfile profile = new ServerProfile(serverIp, serverPort);
            sp.edit().putParcelable("recent_ip_" + serviceToken, profile).apply();
        }
    }

    /**
     * Matches on IP only, so a profile matches a cached entry with the same IP and a different
     * port.
     */
    public boolean isInHandshakeList(String serviceToken, final ServerProfile profile) {

        boolean isContains = false;

        String serverIP = profile.getServerIp();
        // An empty IP returns false without reading the cache.
        if (TextUtils.isEmpty(serverIP)) {
            return false;
        }

        List<ServerProfile> handshakeProfiles = getHandshakeProfiles(serviceToken);

        if (null == handshakeProfiles || handshakeProfiles.isEmpty()) {
            return isContains;
        }


        for (ServerProfile cur : handshakeProfiles) {
            if (TextUtils.equals(serverIP, cur.getServerIp())) {
                isContains = true;
                break;
            }
        }

        return isContains;
    }
}
