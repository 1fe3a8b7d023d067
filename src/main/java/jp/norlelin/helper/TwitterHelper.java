/*
 * Wraps a twitter4j client through the OAuth steps. Each getRequestToken overload builds a fresh
 * client with consumer keys and asks it for a request token. getAccessToken must then be called on
 * the same helper, since it uses whichever client the last setClient left in mTwitter. initialize
 * instead builds a client that already holds a stored access token.
 */
package jp.norlelin.helper;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterHelper {
    private Twitter mTwitter;
    private String mConsumerKey;
    private String mConsumerSecret;
    
    public Twitter getTwitter() {
        return mTwitter;
    }
    
    public void initialize(String consumerKey, String consumerSecret, String token, String tokenSecret) {
        this.setClient(consumerKey, consumerSecret);
        
        AccessToken accessToken = this.loadAccessToken(token, tokenSecret);
        mTwitter.setOAuthAccessToken(accessToken);
    }

    public void setClientKeys(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
        mConsumerSecret = consumerSecret;
    }

    private void setClient(String consumerKey, String consumerSecret) {
        // Every call replaces the client, discarding any request token the previous one held.
        mTwitter = new TwitterFactory().getInstance();
        mTwitter.setOAuthConsumer(consumerKey, consumerSecret);
    }

    public RequestToken getRequestToken() throws TwitterException {
        // Uses the keys from setClientKeys; before that call, both are null.
        this.setClient(mConsumerKey, mConsumerSecret);

        return mTwitter.getOAuthRequestToken();
    }
    
    public RequestToken getRequestToken(String key, String secret) throws TwitterException {
        this.setClient(key, secret);
    
        return mTwitter.getOAuthRequestToken();
    }
    
    public AccessToken getAccessToken(RequestToken token, String pin) throws TwitterException {
        return mTwitter.getOAuthAccessToken(token, pin);
    }

    public AccessToken loadAccessToken(String token, String tokenSecret) {
        return new AccessToken(token, tokenSecret);
    }
}
