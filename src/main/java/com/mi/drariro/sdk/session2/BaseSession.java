/*
 * Holds the credentials of a channel-type session: a SessionData loaded from the per-store cache
 * under channel_-prefixed keys, plus a random 16-letter session key. On construction, the built-in
 * public keys are seeded into the store if no key set is cached. One key is then picked as
 * serviceToken (its id) and security (its text), but only when either value is still empty. The
 * second constructor wraps existing data without loading or picking keys, which is how copies are
 * made.
 */
package com.mi.drariro.sdk.session2;

import android.text.TextUtils;

import com.mi.drariro.kv.DrariRoKVStore;
import com.mi.drariro.sdk.data.PublicKey;
import com.mi.drariro.sdk.data.PublicKeySet;
import com.mi.drariro.sdk.support.CacheStore;

import java.security.SecureRandom;
import java.util.Random;

public abstract class BaseSession implements PushConfig {

    public SessionData data;

    /**
     * Random per constructed session; copies made through the second constructor carry the same
     * value forward.
     */
    public final String sessionKey;

    public BaseSession(int appId, int storeId) {

        // SessionData.load runs inside this call, and because this object is not a UserSession it
        // reads the channel_-prefixed keys.
        this.data = new SessionData(this, appId, storeId);

        // Seeds the store's key set before ensureKey may read it; pickPublicKey also falls back to
        // the built-in array if the stored set is absent or empty.
        initPublicKeys();
        // A key is picked only when the loaded serviceToken or security is empty, so a pair
        // persisted in an earlier run is kept.
        ensureKey();

        this.sessionKey = generateRandomString();
    }

    /**
     * Built-in key list; an entry's array index, as a string, is its id both when seeded into the
     * store and when picked directly.
     */
    public static final String[] publicKeys = {
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCyyJogBGwLOXYp71IhCQuS0dqkrT0B62qat/P2kB/vdIC" +
                    "+eS0egYcGIvh73VQB6nyc4/jb5pdLeMyImf64EIwIfMqa6iWl0MBI9oXwjs9Dct70PE8FvtcwjUz/1ts0nBF" +
                    "/0vkll8f2W5XlcciEHuXBvBjOcshL866/w3f+Bg5woQIDAQAB",

            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDH6Tvnsh5NM6WBzRqkHS5pyijmQ/W5LaL41CS7UGFNZls" +
                    "l7/dke9Rt8tErcjzydbQ+fbXMD8dw36yIV64Q7CSkWr/qmy69/wBuijWWX4evFe557y5xm8GjhAPu4Yjz8Ti" +
                    "dqbI2H2EzSEjFltmSx2gpxEts//ifjLcMKhR43HSIKwIDAQAB",

            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDp9WJz0gTAQP5oneVMs+ubmBDn7uFbNJOetNH19Ze+4Ey" +
                    "Yxyg7zPr9rGlWuNmiQzd7KeHB6uOOBTOIYtRl0J/z4fx5aPejleHfJEd8urjkMCEReDTLKrFa0IeBHRqy8Fy" +
                    "GjMtVQJUw9V30Jvy7WFFB07rTw1Lt2mJsQOpPt4CjPwIDAQAB",

            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQD+qNU/W2iWBi5APoJ9nOSgD1IFCI18OQ6ksWDqjWK0GIp" +
                    "OU0wapEa9cVKbbhDkGwpX5I5JEuHygPsAEMWLRF6zr9h5RqdOjISlaeAU4nwsd4dJRNHeHON5COkGo38Eu9P" +
                    "JSGzOed7sjCC7XxCI+E2N7hiaFRQlF2obHQch6Cnb9wIDAQAB"
    };

    @Override
    public String getSecurity() {

        synchronized (this) {
            return data.security;
        }
    }

    @Override
    public int getType() {
        // channel session type
        return 2;
    }

    @Override
    public void clearB2Tokens() {
        // Blanks all four b2 fields and removes their channel_ keys from the store.
        this.data.clearB2Tokens();
    }

    @Override
    public String getUserId() {
        return data.userId;
    }

    @Override
    public String getB2Token() {
        return this.data.b2Token;
    }

    @Override
    public String getOldB2Token() {
        return this.data.oldB2Token;
    }

    @Override
    public String getOldB2Security() {
        return this.data.oldB2Security;
    }

    @Override
    public String getServiceToken() {

        synchronized (this) {
            return data.serviceToken;
        }
    }

    @Override
    public String getB2Security() {
        return this.data.b2Security;
    }

    public final void ensureKey() {

        // Values come from SessionData.load, where an absent key reads as an empty string, which
        // TextUtils.isEmpty treats the same as null.
        String serviceToken = this.data.serviceToken;
        String security = this.data.security;
        if (TextUtils.isEmpty(serviceToken) || TextUtils.isEmpty(security)) {

            pickPublicKey();
        }
    }


    //-------------------------------------------------------------------------------------------//
    //----------------------------------------默认key的存储相关--------------------------------------//
    //-------------------------------------------------------------------------------------------//

    public final String generateRandomString() {

        StringBuilder sessionKey = new StringBuilder(16);
        Random random = new SecureRandom();
        for (int i = 0; i < 16; i++) {
            // nextInt(26) yields 0..25, so adding 97 gives the codes of 'a' through 'z'; 0 becomes
            // 'a' and 25 becomes 'z'.
            sessionKey.append((char) (random.nextInt(26) + 97));
        }
        return sessionKey.toString();
    }

    public final void pickPublicKey() {

        DrariRoKVStore store = CacheStore.getStore(data.storeId);
        PublicKeySet keys = store.getParcelable("channel_public_key",
                PublicKeySet.CREATOR, null);
        PublicKey key;
        // The built-in array is used when the store holds no key set or an empty one.
        if (keys == null || keys.isEmpty()) {
            Random random = new Random();
            // Index runs from 0 to publicKeys.length - 1; index 2 gives id "2" with the third
            // string.
            int index = random.nextInt(publicKeys.length);
            key = new PublicKey(String.valueOf(index), publicKeys[index]);
        } else {
            // Picks uniformly among the stored entries.
            key = keys.get(new Random().nextInt(keys.size()));
        }
        // If the stored set returned a null entry, serviceToken and security stay as they were.
        if (key == null) {
            return;
        }
        String id = key.getId();
        synchronized (data) {
            // The key id becomes serviceToken and the key text becomes security; these live only
            // in memory until SessionData.saveB2Tokens writes every field to the store.
            data.serviceToken = id;
        }
        String k = key.getKey();
        synchronized (data) {
            data.security = k;
        }
    }

    public final void initPublicKeys() {

        DrariRoKVStore store = CacheStore.getStore(data.storeId);
        PublicKeySet keys = store.getParcelable("channel_public_key",
                PublicKeySet.CREATOR, null);
        // A non-empty cached set is kept as is, so stored keys are not overwritten by the built-in
        // list.
        if (keys != null && !keys.isEmpty()) {
            return;
        }
        keys = new PublicKeySet(publicKeys.length);
        for (int i = 0; i < publicKeys.length; i++) {
            // Ids are "0", "1", and so on, matching the ids pickPublicKey assigns when it takes a
            // key straight from the array.
            PublicKey key = new PublicKey(String.valueOf(i), publicKeys[i]);
            keys.add(key);
        }
        store.edit()
                .putParcelable("channel_public_key", keys)
                .apply();
    }

    /**
     * Takes existing data and key without touching the store; ChannelSession.copy uses it, so the
     * copy neither reloads nor picks a new key.
     */
    public BaseSession(SessionData data, String sessionKey) {
        this.data = data;
        this.sessionKey = sessionKey;
    }
}
