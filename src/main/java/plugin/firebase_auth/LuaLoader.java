/*
 * Exposes Firebase sign-in, account linking and user-id lookups to Lua as a library of named
 * functions that forward their arguments to a FirebaseAuthenticator and a GoogleAuthHelper. init
 * must run before any other function, because it is the only place that creates the two shared
 * helpers, and every other function dereferences them. Functions that take a callback read it as a
 * proxy to the Lua value and return nothing, so their results reach Lua only through that
 * callback. The id getters and isAnonymous answer at once.
 */
package plugin.firebase_auth;

import android.app.Activity;
import android.os.Bundle;

import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

public class LuaLoader implements JavaFunction{
	/**
	 * Null until init runs. It is shared by all the function objects, which reach it through the
	 * enclosing instance.
	 */
	private FirebaseAuthenticator auth;
	/**
	 * Created together with auth in init. Only the Google login, link and logout functions use it.
	 */
	private GoogleAuthHelper googleAuth;
	private ArrayList<Runnable> runAfterInitList;

	public LuaLoader(){
		runAfterInitList = new ArrayList<>();
	}

	@Override
	public int invoke(LuaState L) {
		// The first Lua argument names the module table that the functions are registered into.
		String libName = L.toString(1);
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new initFunction(),
				new loginWithInstallationFunction(),
				new loginWithFacebookFunction(),
				new loginWithGoogleFunction(),
				new loginWithEmailAndPasswordFunction(),
				new linkWithFacebookFunction(),
				new linkWithGoogleFunction(),
				new linkWithEmailAndPasswordFunction(),
				new loginToGameServerFunction(),
				new getCrossAppUserIdFunction(),
				new getGameUserIdFunction(),
				new getCrossAppUserIdTokenFunction(),
				new getGameUserIdTokenFunction(),
				new logoutFunction(),
				new isAnonymousFunction()
		};
	    L.register(libName, luaFunctions);
		// One result: the module table that register leaves on the stack.
		return 1;
	}
	private class isAnonymousFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isAnonymous";
		}

		@Override
		public int invoke(LuaState L) {
			L.pushBoolean(auth.isAnonymous());
			return 1;
		}
	}
	private class logoutFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "logout";
		}

		@Override
		public int invoke(LuaState L) {
			auth.signOut();
			// Google is signed out only when its helper reports a connection, so a session without
			// Google is logged out without touching the helper's sign-out.
			if(googleAuth.isConnected()){
				googleAuth.signOut();
			}
			return 0;
		}
	}
	private class getGameUserIdTokenFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getGameUserIdToken";
		}

		@Override
		public int invoke(LuaState L) {
			// Argument 1 is the Lua callback. The token is delivered to it later, and nothing is
			// returned to the caller directly.
			LuaValueProxy callback = L.getProxy(1);
			auth.getGameUserIdToken(callback);
			return 0;
		}
	}
	private class getCrossAppUserIdTokenFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getCrossAppUserIdToken";
		}

		@Override
		public int invoke(LuaState L) {
			LuaValueProxy callback = L.getProxy(1);
			auth.getCrossAppUserIdToken(callback);
			return 0;
		}
	}
	private class getGameUserIdFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getGameUserId";
		}

		@Override
		public int invoke(LuaState L) {
			String userID = auth.getGameUserId();
			// A missing id reaches Lua as nil.
			if(userID == null){
				L.pushNil();
			}else {
				L.pushString(userID);
			}
			return 1;
		}
	}
	private class getCrossAppUserIdFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getCrossAppUserId";
		}

		@Override
		public int invoke(LuaState L) {
			String userID = auth.getCrossAppUserId();
			if(userID == null){
				L.pushNil();
			}else {
				L.pushString(userID);
			}
			return 1;
		}
	}
	private class loginToGameServerFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "loginToGameServer";
		}

		@Override
		public int invoke(LuaState L) {
			// checkString raises a Lua error when argument 1 is not a string, before the callback
			// is read or any call is made.
			String token = L.checkString(1);
			LuaValueProxy callback = L.getProxy(2);
			auth.loginToGameServer(token, callback);
			return 0;
		}
	}
	private class linkWithEmailAndPasswordFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "linkWithEmailAndPassword";
		}

		@Override
		public int invoke(LuaState L) {
			String email = L.checkString(1);
			String password = L.checkString(2);
			LuaValueProxy callback = L.getProxy(3);
			auth.linkWithEmailAndPassword(email, password, callback);
			return 0;
		}
	}
	private class linkWithGoogleFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "linkWithGoogle";
		}

		@Override
		public int invoke(LuaState L) {
			LuaValueProxy callback = L.getProxy(1);
			// The trailing true selects linking to the current user; loginWithGoogle makes the
			// same call with false.
			googleAuth.signIn(callback, TPNEnvironment.getActivity(), auth,true);
			return 0;
		}
	}
	private class linkWithFacebookFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "linkWithFacebook";
		}

		@Override
		public int invoke(LuaState L) {
			String token = L.checkString(1);
			LuaValueProxy callback = L.getProxy(2);
			auth.linkWithFacebook(token, callback);
			return 0;
		}
	}
	private class loginWithEmailAndPasswordFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "loginWithEmailAndPassword";
		}

		@Override
		public int invoke(LuaState L) {
			String email = L.checkString(1);
			String password = L.checkString(2);
			LuaValueProxy callback = L.getProxy(3);
			auth.loginWithEmailAndPassword(email, password, callback);
			return 0;
		}
	}
	private class loginWithGoogleFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "loginWithGoogle";
		}

		@Override
		public int invoke(LuaState L) {
			LuaValueProxy callback = L.getProxy(1);
			googleAuth.signIn(callback, TPNEnvironment.getActivity(), auth,false);
			return 0;
		}
	}
	private class loginWithFacebookFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "loginWithFacebook";
		}

		@Override
		public int invoke(LuaState L) {
			String token = L.checkString(1);
			LuaValueProxy callback = L.getProxy(2);
			auth.loginWithFacebook(token, callback);
			return 0;
		}
	}
	private class loginWithInstallationFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "loginWithInstallation";
		}

		@Override
		public int invoke(LuaState L) {
			LuaValueProxy callback = L.getProxy(1);
			// loginWithInstallation maps to an anonymous sign-in.
			auth.loginAnonymously(callback);

			return 0;
		}
	}
	private class initFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			// checkBundle converts the options table in argument 1. Both flags read below default
			// to false when absent.
			Bundle bundle = LuaTools.checkBundle(L, 1);
			// Only the first call creates the helpers. Later calls keep them and ignore their
			// options, so the flags cannot be changed after the first init.
			if(auth==null){
				auth = new FirebaseAuthenticator(bundle.getBoolean("useDevAuthServer", false));
				Activity activity= TPNEnvironment.getActivity();
				googleAuth = new GoogleAuthHelper(bundle.getBoolean("keepGoogleEmail", false), activity);
			}
			return 0;
		}
	}
}
