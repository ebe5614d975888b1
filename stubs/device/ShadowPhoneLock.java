/*
 * Stand-in for the phone's lock screen prompt (not part of the app): Robolectric's own
 * BiometricPrompt shadow keeps no CryptoObject, so the result it hands back has none. This shadow
 * keeps the prompt that authenticate(CryptoObject, …) opens pending until the person answers it
 * through Phone: pass hands the same CryptoObject back through the given executor, dismiss calls
 * onAuthenticationError with the phone's own text. A prompt whose signal is cancelled is closed.
 */
package device;

import android.content.res.Resources;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class ShadowPhoneLock {
    private static Runnable passed, dismissed;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal signal, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        passed = () -> executor.execute(() -> callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL)));
        Resources system = Resources.getSystem();
        String text = system.getString(system.getIdentifier("biometric_error_user_canceled", "string", "android"));
        dismissed = () -> executor.execute(() -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, text));
        Runnable open = passed;
        signal.setOnCancelListener(() -> { if (passed == open) reset(); });
    }

    /** True while a prompt waits for the person. */
    public static boolean pending() { return passed != null; }

    /** The person unlocks the phone. */
    public static void pass() { answer(passed); }

    /** The person dismisses the prompt. */
    public static void dismiss() { answer(dismissed); }

    private static void answer(Runnable answer) {
        if (answer == null) throw new IllegalStateException("No lock prompt is open");
        reset();
        answer.run();
    }

    @Resetter
    public static void reset() { passed = dismissed = null; }
}
