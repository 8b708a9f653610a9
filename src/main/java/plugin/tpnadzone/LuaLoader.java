/*
 * Connects the AdZone SDK to the TPN ad-network interfaces for several interstitial placements and
 * a single rewarded screen. init reads the id maps from the bundle and starts the SDK on the UI
 * thread. Cache calls wait in afterInitRunnable until onInit drains it; after that they are posted
 * straight to the UI thread. Each cache call builds an AdRequest whose listener reports load,
 * failure, click and close through the matching wrapper, and stores the request by screen. A show
 * call takes the stored request out of its map and shows it on the UI thread, so each placement
 * must be cached again before it can be shown again.
 */
package plugin.tpnadzone;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import br.com.draderex.tpnads.IncentivizedWrapper;
import br.com.draderex.tpnads.InterstitialWrapper;
import br.com.draderex.tpnads.TPNAdNetwork;
import br.com.draderex.tpnads.TPNIncentivizedNetwork;
import br.com.draderex.tpnads.TPNInterstitialNetwork;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.fractionalmedia.sdk.AdRequest;
import com.fractionalmedia.sdk.AdRequestListener;
import com.fractionalmedia.sdk.AdZone;
import com.fractionalmedia.sdk.AdZoneError;
import com.fractionalmedia.sdk.InitializationListener;
import com.fractionalmedia.sdk.RewardedAdRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

public class LuaLoader extends TPNAdNetwork implements TPNInterstitialNetwork, TPNIncentivizedNetwork {

  /**
   * Maps a placement name to its AdZone zone id, read from the bundle in init; the map is raw, so
   * values are cast to String on lookup.
   */
  private HashMap interstitialIds;
  private HashMap incentivizedIds;
  /**
   * Rewarded caching and showing are keyed only by this screen; the placement argument of those
   * calls is ignored.
   */
  private String incentivizedScreen;

  private InterstitialWrapper interstitialWrapper;
  private IncentivizedWrapper incentivizedWrapper;

  /**
   * Holds the latest request per screen: a new cache for the same screen replaces the entry, and
   * showAd removes it.
   */
  private HashMap<String,AdRequest> interstitialRequests = new HashMap<>();
  private HashMap<String,AdRequest> incentivizedRequests = new HashMap<>();

  /**
   * Holds work queued before init completes; it is set to null once drained, and that null is the
   * flag runOnUiThreadAfterInit checks. Access is guarded by this object's monitor.
   */
  private ArrayList<Runnable> afterInitRunnable = new ArrayList<>();

  @Override
  protected void addWrappers() {
    wrappers.add(interstitialWrapper = new InterstitialWrapper(this));
    wrappers.add(incentivizedWrapper = new IncentivizedWrapper(this));
  }

  @Override
  public void cacheIncentivized(@NonNull final String placement) {
    // Screen and id are captured on the calling thread, so a queued runnable uses the values
    // present at call time; a screen missing from the map gives a null id.
    final String screen = incentivizedScreen;
    final String id = (String)incentivizedIds.get(screen);
    runOnUiThreadAfterInit(new Runnable() {
      @Override
      public void run() {
        AdRequest rewarded = AdZone.Rewarded(TPNEnvironment.getActivity().getApplicationContext(), id, new RewardedAdRequestListener() {
          // This flag is reported to notifyClosed when the ad collapses and stays false unless
          // shouldRewardUser fired for this request first.
          private boolean shouldReward = false;

          @Override
          public void OnLoaded(AdRequest adRequest) {
            incentivizedWrapper.notifyAvailabilityChanged(screen, true);
          }

          @Override
          public void OnExpanded(AdRequest adRequest) {

          }

          @Override
          public void OnCollapsed(AdRequest adRequest) {
            Log.d("TPAds", "AdZone incentivized closed.");
            incentivizedWrapper.notifyClosed(screen, shouldReward);
            notifyVideoEnded();
          }

          @Override
          public void OnClicked(AdRequest adRequest) {
            incentivizedWrapper.notifyClicked(screen);
          }

          @Override
          public void OnFailed(AdRequest adRequest, AdZoneError adZoneError) {
            incentivizedWrapper.notifyAvailabilityChanged(screen, false);
          }

          @Override
          public void shouldRewardUser() {
            shouldReward = true;
          }
        });
        // The request is stored before it loads, so hasAd must check its state and not just
        // whether it is present.
        incentivizedRequests.put(screen, rewarded);
      }
    });
  }

  @Override
  public void cacheInterstitial(String placement) {
    final String screen = placement;
    final String id = (String)interstitialIds.get(screen);
    runOnUiThreadAfterInit(new Runnable() {
      @Override
      public void run() {
        AdRequest interstitial = AdZone.Interstitial(TPNEnvironment.getActivity().getApplicationContext(), id, new AdRequestListener() {
          @Override
          public void OnLoaded(AdRequest adRequest) {
            interstitialWrapper.notifyAvailabilityChanged(screen, true);
          }

          @Override
          public void OnExpanded(AdRequest adRequest) {

          }

          @Override
          public void OnCollapsed(AdRequest adRequest) {
            interstitialWrapper.notifyClosed(screen);
            notifyVideoEnded();
          }

          @Override
          public void OnClicked(AdRequest adRequest) {
            interstitialWrapper.notifyClicked();
          }

          @Override
          public void OnFailed(AdRequest adRequest, AdZoneError adZoneError) {
            Log.d("TPAds", "Failed to load interstitial for screen "+screen+"with id "+id+": "+adZoneError.toString());
            interstitialWrapper.notifyAvailabilityChanged(screen, false);
          }
        });
        interstitialRequests.put(screen, interstitial);
      }
    });
  }

  /**
   * Returns true only when a request exists and the SDK reports READYTOSHOW; a pending, failed or
   * already shown (removed) request gives false.
   */
  private boolean hasAd(HashMap<String,AdRequest> requests, String placement) {
    AdRequest request = requests.get(placement);
    return request != null && request.getAdRequestState() == AdRequest.AdZoneAdRequestState.READYTOSHOW;
  }

  @Override
  public boolean hasInterstitialReady(String placement) {
    return hasAd(interstitialRequests, placement);
  }

  @Override
  protected void init(Bundle bundle) {
    // All three keys are required; a missing one throws before AdZone.Start, and queued cache
    // calls then stay queued.
    interstitialIds = (HashMap)bundle.getSerializable("interstitialIds");
    incentivizedIds = (HashMap)bundle.getSerializable("incentivizedIds");
    incentivizedScreen = bundle.getString("incentivizedScreen");

    if (interstitialIds == null) {
      throw new NullPointerException("Missing interstitialIds");
    }
    if (incentivizedIds == null) {
      throw new NullPointerException("Missing incentivizedIds");
    }
    if (incentivizedScreen == null) {
      throw new NullPointerException("Missing incentivizedScreen");
    }
    TPNEnvironment.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AdZone.Start(TPNEnvironment.getActivity().getApplication(), new InitializationListener() {
          @Override
          public void onSuccess() {
            Log.d("TPAds", "AdZone initialized successfully.");
            onInit();
          }

          @Override
          public void onFailure(AdZoneError adZoneError) {
            Log.d("TPAds", "AdZone init failure: " + adZoneError.toString());
            onInit();
          }
        }, null);
        // onInit also runs right after Start returns, without waiting for either listener;
        // whichever call runs first drains the queue, and later calls find it null and do nothing.
        onInit();
      }
    });
  }

  private void onInit() {
    // Draining is posted to the UI thread again, so queued runnables run in the order they were
    // added, after the current UI task.
    TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        synchronized (LuaLoader.this) {
          if (afterInitRunnable != null) {
            for (Runnable runnable : afterInitRunnable) {
              runnable.run();
            }
            afterInitRunnable = null;
          }
        }
      }
    });
  }

  private void runOnUiThreadAfterInit(Runnable runnable) {
    // The check and the add share the lock with the drain, so no runnable can be added to a list
    // that was just drained and discarded.
    synchronized (this) {
      if (afterInitRunnable != null) {
        afterInitRunnable.add(runnable);
      } else {
        TPNEnvironment.runOnUiThread(runnable);
      }
    }
  }

  private void showAd(HashMap<String,AdRequest> requests, String placement) {
    // The entry is removed at once on the calling thread while Show runs later on the UI thread,
    // so readiness reads false right after a show; an absent request makes the call do nothing.
    final AdRequest request = requests.get(placement);
    if (request != null) {
      TPNEnvironment.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          notifyVideoStarted();
          request.Show();
        }
      });
      requests.remove(placement);
    }
  }

  @Override
  public void showIncentivized(@NonNull String placement) {
    // Uses incentivizedScreen so the key matches the one cacheIncentivized stored under.
    showAd(incentivizedRequests, incentivizedScreen);
  }

  @Override
  public void showInterstitial(String placement) {
    showAd(interstitialRequests, placement);
  }
}
