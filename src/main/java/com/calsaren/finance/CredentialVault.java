/*
 * Keeps one username and password pair encrypted in private shared preferences, using an AES-GCM
 * key in the Android Keystore that needs strong biometric or device-credential authentication.
 * save and unlock each build a cipher and pass it to prompt. They then encrypt or decrypt only
 * with the authorized cipher that BiometricPrompt hands back. The IV and ciphertext are stored
 * together under "iv" and "ciphertext", and most failures after key setup wipe both, together with
 * the key, through clear. prompt and cancel share the generation counter and activeSignal, so only
 * the latest prompt's callbacks take effect.
 */
package com.calsaren.finance;

import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class CredentialVault {
  /**
   * Receives the decrypted pair after a successful unlock.
   */
  public interface Result {
    void done(String username, String password);
  }
  /**
   * clear deletes this entry, so the next key call generates a fresh key under the same alias.
   */
  private static final String ALIAS = "pfk-login-v1";
  private final Activity activity;
  private final SharedPreferences prefs;
  /**
   * Signal of the prompt currently shown, or null when no prompt is open.
   */
  private CancellationSignal activeSignal;
  /**
   * Bumped by cancel; each prompt captures its value and ignores callbacks once it has changed.
   */
  private int generation;

  public CredentialVault(Activity activity) {
    this.activity = activity;
    prefs = activity.getSharedPreferences("secure-login", Activity.MODE_PRIVATE);
  }

  /**
   * True only when both parts are stored; it does not check that the key still exists or that the
   * data decrypts.
   */
  public boolean exists() {
    return prefs.contains("ciphertext") && prefs.contains("iv");
  }

  /**
   * Reuses the key under ALIAS or creates it. A timeout of 0 means every cipher operation must be
   * authorized by its own prompt, which is why ciphers are passed through a CryptoObject.
   */
  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG
                    | KeyProperties.AUTH_DEVICE_CREDENTIAL)
            .build());
    return generator.generateKey();
  }

  public void save(String username, String password, Runnable onSaved, Consumer<String> onError) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Encrypt-mode init generates a random IV, which is read back from the authorized cipher
      // after encryption.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      prompt(cipher, authorized -> {
        try {
          byte[] encrypted = authorized.doFinal(new JSONObject()
                  .put("username", username).put("password", password).toString()
                  .getBytes(StandardCharsets.UTF_8));
          // commit is synchronous, so its result can be checked before success is reported.
          boolean written = prefs.edit()
                  .putString("iv", Base64.encodeToString(authorized.getIV(), Base64.NO_WRAP))
                  .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                  .commit();
          if (!written) throw new IOException("Secure login could not be saved");
          onSaved.run();
        } catch (Exception ignored) {
          // A failed save removes any partial data and the key, leaving exists false.
          clear();
          onError.accept("ذخیره امن انجام نشد. ورود با رمز همچنان در دسترس است.");
        }
      }, onError);
    } catch (Exception e) {
      // Reached when the key or cipher cannot be set up; nothing is cleared on this path.
      onError.accept("قفل امن گوشی را فعال کنید؛ ورود با رمز در دسترس است.");
    }
  }

  public void unlock(Result result, Consumer<String> onError) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // A 128-bit GCM tag and the stored IV, matching what save produced.
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
              Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
      prompt(cipher, authorized -> {
        try {
          JSONObject json = new JSONObject(new String(authorized.doFinal(
                  Base64.decode(prefs.getString("ciphertext", ""), Base64.NO_WRAP)),
                  StandardCharsets.UTF_8));
          result.done(json.getString("username"), json.getString("password"));
        } catch (Exception ignored) {
          // A wrong tag, corrupt data or a missing field makes the stored login unusable, so it is
          // deleted.
          clear();
          onError.accept("ورود ذخیره‌شده معتبر نیست؛ دوباره با رمز سایت وارد شوید.");
        }
      }, onError);
    } catch (Exception ignored) {
      // An init failure, such as a key invalidated after lock settings change, also wipes the
      // stored login.
      clear();
      onError.accept("قفل گوشی تغییر کرده یا کلید در دسترس نیست؛ با رمز سایت وارد شوید.");
    }
  }

  private void prompt(Cipher cipher, Consumer<Cipher> onSuccess, Consumer<String> onError) {
    // Cancelling first drops any earlier prompt; reading generation after that ties this prompt to
    // the new value.
    cancel();
    int callGeneration = generation;
    activeSignal = new CancellationSignal();
    new BiometricPrompt.Builder(activity)
            .setTitle("باز کردن حساب PFK")
            .setSubtitle("اثر انگشت، چهره امن یا رمز قفل همین گوشی")
            .setConfirmationRequired(false)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            .build()
            .authenticate(new BiometricPrompt.CryptoObject(cipher), activeSignal,
                    activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
      @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // A callback from a prompt that was replaced or cancelled since; ignored.
        if (callGeneration != generation) return;
        activeSignal = null;
        if (result.getCryptoObject() == null || result.getCryptoObject().getCipher() == null) {
          onError.accept("قفل گوشی تأیید شد ولی کلید حساب در دسترس نیست؛ دوباره امتحان کنید.");
          return;
        }
        onSuccess.accept(result.getCryptoObject().getCipher());
      }
      @Override public void onAuthenticationError(int code, CharSequence message) {
        // cancel also triggers this callback through the signal; the generation check keeps that
        // from reaching onError.
        if (callGeneration != generation) return;
        activeSignal = null;
        onError.accept(message.toString());
      }
    });
  }

  public void cancel() {
    // Incrementing even with no active prompt still invalidates any callback in flight.
    generation++;
    if (activeSignal != null) {
      activeSignal.cancel();
      activeSignal = null;
    }
  }

  public void clear() {
    cancel();
    prefs.edit().clear().commit();
    try {
      KeyStore store = KeyStore.getInstance("AndroidKeyStore");
      store.load(null);
      // Errors are ignored because the prefs are already cleared and a later save creates a new
      // key.
      store.deleteEntry(ALIAS);
    } catch (Exception ignored) {
    }
  }
}
