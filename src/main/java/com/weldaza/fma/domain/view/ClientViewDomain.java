/*
 * Runs the sign-in flows and routes each server outcome to one listener method. A password login
 * asks for a token; on a 404 the credentials are tried against the gym's studio clients, and a
 * match can lead to converting that client into an account and logging in again. Facebook login
 * uses the same token path, where a 404 means the token is not linked; signUpWithFacebookToken
 * then creates the account and retries. Every success ends in the shared signedIn listener, which
 * stores the token, loads the user and calls validationConnectFinished. Requests are tagged with
 * this object so that onDestroy can cancel them.
 */
package com.weldaza.fma.domain.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSignIn;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.data.services.http.services.TokenService;
import com.galrelor.data.services.http.services.UserService;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Client;

/**
 * Every sign-in path: password, Facebook, conversion of a studio client into an account. The
 * server decides each branch; the listener hears how it went.
 */
public class ClientViewDomain {

    /**
     * On every path in this class, validationConnectFinished carries either a user or an
     * exception, never both.
     */
    public interface ClientViewDomainListener {
        void validationSubscriberFinished(Client mboClient, Exception ex);

        void validationUsernameChangeRequest(User user, String password);

        void validationEmailDoesntExist(String username, String password);

        void validationAccountAlreadyExists(String email);

        void validationConnectFinished(User user, Exception ex);

        void validationWillStart();

        void validationAnonymous();

        void prepareForConversion(String username, String password, EngageUser model);

        void facebookLoginFinishedWithNotLinkedResult(String facebookToken);

        void facebookSignUpFinishedWithError(Exception exception);

        void facebookLoginWillStart();
    }

    public interface ClientActivationLinkListener {
        void activationLinkSent(String email);

        void activationLinkFinishedWithError(Exception exception);
    }

    private final CredentialsManager credentialsManager;
    private final Fragment host;
    private final ClientViewDomainListener listener;
    private final TokenService tokenService = MbDataService.getServiceInstance().loadTokenService();
    private final UserService userService = MbDataService.getServiceInstance().loadUserService();

    public ClientViewDomain(CredentialsManager credentialsManager, Fragment host, ClientViewDomainListener listener) {
        this.credentialsManager = credentialsManager;
        this.host = host;
        this.listener = listener;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Answers still on their way would reach a screen that is gone. */
    public void onDestroy() {
        // Cancels by the tag that each request here receives. The user request inside signedIn is
        // tagged with ClientViewDomain.this for the same reason.
        MbDataService.getServiceInstance().getNoPinningRequestQueue().cancelAll(this);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private static int status(VolleyError error) {
        // Gives 0 when there is no HTTP response, as on a timeout or a lost connection, so those
        // errors fall into the generic branches.
        return error.networkResponse != null ? error.networkResponse.statusCode : 0;
    }

    private int siteId() {
        return credentialsManager.getGymCredentials().getSiteId();
    }

    /**
     * The token is stored before the user is fetched, and the user is stored only once it loads.
     * If that fetch fails, the token stays stored and the listener gets the error.
     */
    private final Response.Listener<Token> signedIn = new Response.Listener<Token>() {
        @Override
        public void onResponse(Token token) {
            MBAuth.setAccessToken(token);
            userService.getCurrentUser(new Response.Listener<User>() {
                @Override
                public void onResponse(User user) {
                    MBAuth.setUser(user);
                    listener.validationConnectFinished(user, null);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.validationConnectFinished(null, error);
                }
            }).setTag(ClientViewDomain.this);
        }
    };

    public void login(final String username, final String password) {
        listener.validationWillStart();
        tokenService.getAccessToken(username, password, signedIn, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 404 moves on to the studio-client lookup, a 401 becomes the invalid-login
                // message, and any other status passes the raw error.
                if (status(error) == 404) {
                    findSubscriberUser(username, password);
                } else if (status(error) == 401) {
                    listener.validationConnectFinished(null, invalidLogin());
                } else {
                    listener.validationConnectFinished(null, error);
                }
            }
        }).setTag(this);
    }

    private ApplicationException invalidLogin() {
        return new ApplicationException(host.getString(R.string.dialog_invalid_login_message));
    }

    /** No account has these credentials: maybe a studio client who has none yet. */
    private void findSubscriberUser(final String username, final String password) {
        // A studio client that is found goes to the listener together with the credentials, for a
        // later call to convertUserFromSubscriber.
        userService.findSubscriberUser(username, password, siteId(), new Response.Listener<EngageUser>() {
            @Override
            public void onResponse(EngageUser engageUser) {
                listener.prepareForConversion(username, password, engageUser);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A second 404 means neither an account nor a studio client matched, and the
                // listener gets the credentials back.
                if (status(error) == 404) {
                    listener.validationEmailDoesntExist(username, password);
                } else {
                    listener.validationConnectFinished(null, status(error) == 401 ? invalidLogin() : error);
                }
            }
        }).setTag(this);
    }

    /**
     * On a 404 the static method below has already cleared the session before validationAnonymous
     * is reported.
     */
    public void fetchSubscriberClient() {
        fetchSubscriberClient(credentialsManager, new Response.Listener<Client>() {
            @Override
            public void onResponse(Client client) {
                listener.validationSubscriberFinished(client, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (status(error) == 404) {
                    listener.validationAnonymous();
                } else {
                    listener.validationSubscriberFinished(null, error);
                }
            }
        }).setTag(this);
    }

    /**
     * Keeps the signed-in user's studio client at the selected gym, at sign-in and when the gym
     * changes; where the user has none (404), nobody is signed in.
     */
    public static Request<Client> fetchSubscriberClient(final CredentialsManager credentialsManager,
                                                        final Response.Listener<Client> listener,
                                                        final Response.ErrorListener errorListener) {
        // Cleared before the request, so the user counts as anonymous until an answer arrives, and
        // stays anonymous if the request fails.
        credentialsManager.setClient(null);
        return MbDataService.getServiceInstance().loadUserService().getSubscriberClient(
                credentialsManager.getGymCredentials().getSiteId(), new Response.Listener<Client>() {
                    @Override
                    public void onResponse(Client client) {
                        credentialsManager.setClient(client);
                        listener.onResponse(client);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (status(error) == 404) {
                            // Only a 404 signs the user out; any other error keeps the session and
                            // leaves the client null.
                            MBAuth.setUser(null);
                            MBAuth.setAccessToken(null);
                        }
                        errorListener.onErrorResponse(error);
                    }
                });
    }

    public void convertUserFromSubscriber(final String username, final String password, final EngageUser model) {
        userService.createUserFromSubscriber(model, username, password, new Response.Listener<User>() {
            @Override
            public void onResponse(User user) {
                // If the server kept the chosen username, the same credentials are used to log in
                // at once; a different username goes to the listener together with the password.
                if (username.equals(user.getUsername())) {
                    login(username, password);
                } else {
                    listener.validationUsernameChangeRequest(user, password);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 409 is reported with the studio client's e-mail address; any other error is
                // converted into an application exception.
                if (status(error) == 409) {
                    listener.validationAccountAlreadyExists(model.getEmail());
                } else {
                    listener.validationConnectFinished(null, ApplicationException.fromServer(error));
                }
            }
        }).setTag(this);
    }

    /** Nothing happens when the Facebook sign-in hands back no token (the user cancelled it). */
    public void loginWithFacebook() {
        // The helper returns the token directly; null means no Facebook sign-in took place.
        final String facebookToken = FacebookSignIn.logIn(host.getActivity());
        if (facebookToken != null) {
            listener.facebookLoginWillStart();
            loginWithFacebookToken(facebookToken);
        }
    }

    private void loginWithFacebookToken(final String facebookToken) {
        tokenService.getAccessTokenForFacebook(facebookToken, signedIn, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 404 reports the token as not linked and hands it back for
                // signUpWithFacebookToken.
                if (status(error) == 404) {
                    listener.facebookLoginFinishedWithNotLinkedResult(facebookToken);
                } else {
                    listener.validationConnectFinished(null, ApplicationException.fromServer(error));
                }
            }
        }).setTag(this);
    }

    public void signUpWithFacebookToken(final String facebookToken) {
        userService.signUpWithFacebook(facebookToken, siteId(), new Response.Listener<User>() {
            @Override
            public void onResponse(User user) {
                // After sign-up, the same token is exchanged again. Another 404 is reported as not
                // linked once more, so the flow does not loop.
                loginWithFacebookToken(facebookToken);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.facebookSignUpFinishedWithError(ApplicationException.fromServer(error));
            }
        }).setTag(this);
    }
}
