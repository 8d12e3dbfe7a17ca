package helpers;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

/** The system splash leaves at once; the screen shows its own splash. */
public class ExitCallback implements SplashScreen.OnExitAnimationListener {
    public ExitCallback(int code) {
    }

    @Override
    public void onSplashScreenExit(SplashScreenViewProvider provider) {
        provider.remove();
    }
}
