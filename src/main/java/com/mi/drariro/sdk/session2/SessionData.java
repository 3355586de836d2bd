/*
 * Holds one session's credentials: user id, service token, security, and the current and previous
 * b2 token and security. It mirrors them to the KV store chosen by storeId. The owner's type picks
 * the key names: a UserSession owner uses plain keys, and any other owner uses the same keys with
 * a channel_ prefix. saveB2Tokens rotates the current b2 pair into the old pair and writes every
 * field, while clearB2Tokens and clearAll blank fields and remove their keys. Those three methods
 * lock this object's monitor, as do the session setters that write its fields.
 */
package com.mi.drariro.sdk.session2;

import com.mi.drariro.kv.DrariRoKVStore;
import com.mi.drariro.log.DrariRoLog;
import com.mi.drariro.sdk.support.CacheStore;

import java.nio.charset.StandardCharsets;

public final class SessionData {

    /**
     * Its runtime type decides which key set every load, save and remove uses; copies share the
     * original owner and so keep its key set.
     */
    public final RequestConfig owner;

    public final int storeId;
    public final int appId;

    public volatile String serviceToken;
    public volatile String security;

    // previous b2 values
    public volatile String oldB2Token;
    public volatile String oldB2Security;
    // b2 from login message
    public volatile String b2Token;
    public volatile String b2Security;

    public volatile String userId;

    public SessionData(RequestConfig owner, int appId, int storeId) {

        // Assigned before load(), because load inspects the owner's type to choose keys.
        this.owner = owner;
        this.storeId = storeId;
        this.appId = appId;
        load();
    }

    /**
     * Copies every field value and the owner reference, reading nothing from the store.
     */
    public SessionData(SessionData data) {

        this.owner = data.owner;
        this.storeId = data.getStoreId();
        this.appId = data.getAppId();

        this.userId = data.userId;
        this.serviceToken = data.serviceToken;
        this.security = data.security;
        this.b2Token = data.b2Token;
        this.b2Security = data.b2Security;
        this.oldB2Token = data.oldB2Token;
        this.oldB2Security = data.oldB2Security;
    }

    public int getAppId() {
        return appId;
    }

    public int getStoreId() {
        return storeId;
    }

    public final void removeB2Keys(DrariRoKVStore.Editor edit) {
        // UserSession owners use unprefixed keys; every other owner, such as a BaseSession, uses
        // channel_-prefixed ones.
        if (this.owner instanceof UserSession) {
            // The apply here also commits whatever was queued earlier on the same editor, which
            // clearAll relies on.
            edit.remove("b2_token")
                    .remove("b2_security")
                    .remove("old_b2_token")
                    .remove("old_b2_security")
                    .apply();
        } else {
            edit.remove("channel_b2_token")
                    .remove("channel_b2_security")
                    .remove("channel_old_b2_token")
                    .remove("channel_old_b2_security")
                    .apply();
        }
    }

    public void clearB2Tokens() {
        synchronized (this) {
            // Empty strings match what load gives for missing keys, so this path leaves no null
            // values behind.
            oldB2Token = "";
            oldB2Security = "";
            b2Token = "";
            b2Security = "";
            // Memory is cleared first, then the four stored b2 keys for this owner's key set are
            // removed.
            DrariRoKVStore.Editor edit = CacheStore.getStore(storeId).edit();
            removeB2Keys(edit);
        }
    }

    public final void load() {
        DrariRoKVStore store = CacheStore.getStore(storeId);
        // Absent keys load as empty strings.
        if (this.owner instanceof UserSession) {
            this.userId = store
                    .getString("user_id", "");
            this.serviceToken = store
                    .getString("service_token", "");
            this.security = store
                    .getString("s_security", "");
            this.b2Token = store
                    .getString("b2_token", "");
            this.b2Security = store
                    .getString("b2_security", "");
            this.oldB2Token = store
                    .getString("old_b2_token", "");
            this.oldB2Security = store
                    .getString("old_b2_security", "");
        } else {
            this.userId = store
                    .getString("channel_user_id", "");
            this.serviceToken = store
                    .getString("channel_service_token", "");
            this.security = store
                    .getString("channel_s_security", "");
            this.b2Token = store
                    .getString("channel_b2_token", "");
            this.b2Security = store
                    .getString("channel_b2_security", "");
            this.oldB2Token = store
                    .getString("channel_old_b2_token", "");
            this.oldB2Security = store
                    .getString("channel_old_b2_security", "");
        }
    }

    public void clearAll() {
        synchronized (this) {
            // Every field is blanked under the lock before the stored keys are removed.
            this.userId = "";
            this.serviceToken = "";
            this.security = "";
            this.b2Token = "";
            this.b2Security = "";
            this.oldB2Token = "";
            this.oldB2Security = "";

            DrariRoKVStore.Editor edit = CacheStore.getStore(storeId).edit();
            // No apply is called in this branch; the removals are committed by removeB2Keys below.
            if (this.owner instanceof UserSession) {
                edit.remove("user_id")
                        .remove("service_token")
                        .remove("s_security");

            } else {
                edit.remove("channel_user_id")
                        .remove("channel_service_token")
                        .remove("channel_s_security");
            }
            // Removes the b2 keys and calls apply on this same editor, committing the three
            // removals queued above as well.
            removeB2Keys(edit);
        }
    }

    /**
     * Locks the same monitor as clearB2Tokens, clearAll and the UserSession setters, so a save
     * does not interleave with them.
     */
    public synchronized void saveB2Tokens(byte[] b2Token, byte[] b2Security) {
        // Both arrays must be non-null and non-empty; otherwise nothing changes and only an error
        // is logged.
        if (b2Token != null && b2Token.length != 0
                && b2Security != null && b2Security.length != 0) {

            // The current pair becomes the old pair before it is replaced; after saves of token
            // "A" and then "B", b2Token is "B" and oldB2Token is "A".
            oldB2Token = this.b2Token;
            oldB2Security = this.b2Security;

            // Bytes are decoded as UTF-8.
            this.b2Token = new String(b2Token, StandardCharsets.UTF_8);
            this.b2Security = new String(b2Security, StandardCharsets.UTF_8);

            DrariRoKVStore store = CacheStore.getStore(storeId);
            if (this.owner instanceof UserSession) {
                // Writes all seven values, not just the b2 ones, so a serviceToken and security
                // picked by BaseSession or set through UserSession setters are persisted here; a
                // null userId, serviceToken or security is stored as "".
                store.edit()
                        .putString("user_id",
                                this.userId == null ? "" : this.userId)
                        .putString("service_token",
                                this.serviceToken == null ? "" : this.serviceToken)
                        .putString("s_security",
                                this.security == null ? "" : this.security)
                        .putString("b2_token", this.b2Token)
                        .putString("b2_security", this.b2Security)
                        .putString("old_b2_token", this.oldB2Token)
                        .putString("old_b2_security", this.oldB2Security)
                        .apply();
            } else {
                // Same writes as the branch above, under the channel_ keys.
                store.edit()
                        .putString("channel_user_id",
                                this.userId == null ? "" : this.userId)
                        .putString("channel_service_token",
                                this.serviceToken == null ? "" : this.serviceToken)
                        .putString("channel_s_security",
                                this.security == null ? "" : this.security)
                        .putString("channel_b2_token", this.b2Token)
                        .putString("channel_b2_security", this.b2Security)
                        .putString("channel_old_b2_token", this.oldB2Token)
                        .putString("channel_old_b2_security", this.oldB2Security)
                        .apply();
            }
            return;
        }
        // Reached only for a null or empty array; stored and in-memory values stay as they were.
        DrariRoLog.get(storeId).e(SessionData.class.getSimpleName(),
                "login error:b2Token or b2Security is invalidate.");
    }
}
