/*
 * Declares an API for managing voice phrases: plain phrases with optional substitutions, phrases
 * mapped to key codes or to intents, wake, stop and voice-off phrases, and named vocabularies that
 * can be stored, retrieved and removed. Instance methods work on a client built from an Activity,
 * Fragment, InputMethodService or AccessibilityService, while static methods such as
 * TriggerVoiceAudio, EnableRecognizer and the isRecognizer queries take only a Context or nothing.
 * The constant groups give intent action and extra names, built-in action numbers and key-press
 * frequency values. As written, each constructor and method throws RuntimeException.
 */
package com.dalvefen.sdk.speechrecognitionservice;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.RemoteException;

import java.util.List;

public class DalvefenSpeechClient {
    /**
     * Four constructors bind the client to an Activity, Fragment, InputMethodService or
     * AccessibilityService; each declares RemoteException, which is checked, so callers must
     * handle it.
     */
    public DalvefenSpeechClient(Activity activity) throws RemoteException {throw new RuntimeException("Stub!");}

    /**
     * Deprecated; the only constructor that also declares IllegalArgumentException.
     */
    @Deprecated
    public DalvefenSpeechClient(Fragment fragment) throws RemoteException, IllegalArgumentException {throw new RuntimeException("Stub!");}

    public DalvefenSpeechClient(InputMethodService service) throws RemoteException {throw new RuntimeException("Stub!");}

    public DalvefenSpeechClient(AccessibilityService service) throws RemoteException {throw new RuntimeException("Stub!");}

    public String dump() {throw new RuntimeException("Stub!");}

    public List<String> getPhrases() {throw new RuntimeException("Stub!");}

    /**
     * action is an int; the BUILT_IN_ACTION_ constants below run from 1 to 12.
     */
    public List<String> getBuiltInActionPhrases(int action) {throw new RuntimeException("Stub!");}

    public List<String> getPhrases(String packageName) {throw new RuntimeException("Stub!");}

    public boolean insertPhrase(String phrase) throws IllegalArgumentException {throw new RuntimeException("Stub!");}

    public boolean insertPhrase(String phrase, String substitution) throws IllegalArgumentException {throw new RuntimeException("Stub!");}

    public String getSubstitution(String value) {throw new RuntimeException("Stub!");}

    /**
     * Four overloads of insertKeycodePhrase drop frequency, packageName or both; only this full
     * form declares IllegalArgumentException.
     */
    public boolean insertKeycodePhrase(String phrase, int keycode, int frequency, String packageName) throws IllegalArgumentException {throw new RuntimeException("Stub!");}

    public boolean insertKeycodePhrase(String phrase, int keycode, String packageName) {throw new RuntimeException("Stub!");}

    public boolean insertKeycodePhrase(String phrase, int keycode, int frequency) {throw new RuntimeException("Stub!");}

    public boolean insertKeycodePhrase(String phrase, int keycode) {throw new RuntimeException("Stub!");}

    /**
     * frequency here and in getMappedKeycodes is an int, as are the KEY_FREQ_ constants 0 to 2.
     */
    public List<String> getKeycodePhrases(int keycode, int frequency) {throw new RuntimeException("Stub!");}

    public List<Integer> getMappedKeycodes(int frequency) {throw new RuntimeException("Stub!");}

    /**
     * Static, so it can be called without constructing a client.
     */
    public static String convertPhraseToReplyFormat(String phrase) {throw new RuntimeException("Stub!");}

    /**
     * Both insertIntentPhrase overloads declare checked RemoteException; this one alone also
     * declares IllegalArgumentException and takes a package name.
     */
    public boolean insertIntentPhrase(String phrase, String receiverIntent, String packageName) throws RemoteException, IllegalArgumentException {throw new RuntimeException("Stub!");}

    public boolean insertIntentPhrase(String phrase, String intentAction) throws RemoteException {throw new RuntimeException("Stub!");}

    public List<String> getIntentPhrases(String packageName) {throw new RuntimeException("Stub!");}

    /**
     * Wake-word, stop and voice-off phrases each have a matching insert and get pair with the same
     * signatures.
     */
    public boolean insertWakeWordPhrase(String phrase) throws IllegalArgumentException {throw new RuntimeException("Stub!");}

    public List<String> getWakeWordPhrases() {throw new RuntimeException("Stub!");}

    public boolean insertStopPhrase(String phrase) throws IllegalArgumentException {throw new RuntimeException("Stub!");}

    public List<String> getStopPhrases() {throw new RuntimeException("Stub!");}

    public boolean insertVoiceOffPhrase(String phrase) throws IllegalArgumentException {throw new RuntimeException("Stub!");}

    public List<String> getVoiceOffPhrases() {throw new RuntimeException("Stub!");}

    /**
     * The three delete methods return boolean; only deletePhrase declares
     * IllegalArgumentException.
     */
    public boolean deleteAllPhrasesExcept(List<String> exceptions) {throw new RuntimeException("Stub!");}

    public boolean deleteAllPhrases() {throw new RuntimeException("Stub!");}

    public boolean deletePhrase(String phrase) throws IllegalArgumentException {throw new RuntimeException("Stub!");}

    /**
     * defineIntent, deleteIntent and getIntentLabels all declare checked RemoteException.
     */
    public boolean defineIntent(String intentAction, Intent intent) throws RemoteException {throw new RuntimeException("Stub!");}

    public boolean deleteIntent(String intentAction) throws RemoteException {throw new RuntimeException("Stub!");}

    public List<String> getIntentLabels() throws RemoteException {throw new RuntimeException("Stub!");}

    /**
     * Vocabularies are addressed by name; getStoredVocabularyNames is the only one of the four
     * that declares RemoteException.
     */
    public boolean storeVocabulary(String vocabName) {throw new RuntimeException("Stub!");}

    public boolean removeVocabulary(String vocabName) {throw new RuntimeException("Stub!");}

    public boolean retrieveVocabulary(String vocabName) {throw new RuntimeException("Stub!");}

    public List<String> getStoredVocabularyNames() throws RemoteException {throw new RuntimeException("Stub!");}

    /**
     * Two control overloads: one with a command and an arguments string, one with a command alone.
     */
    public boolean control(String command, String arguments) {throw new RuntimeException("Stub!");}

    public boolean control(String command) {throw new RuntimeException("Stub!");}

    public boolean CancelRepeatingCharacters() {throw new RuntimeException("Stub!");}

    /**
     * The two deprecated TriggerVoiceAudio forms lack a Context; the two current forms take one
     * first.
     */
    @Deprecated
    public static void TriggerVoiceAudio(boolean hapticAudioOnly) {throw new RuntimeException("Stub!");}

    @Deprecated
    public static void TriggerVoiceAudio() {throw new RuntimeException("Stub!");}

    public static void TriggerVoiceAudio(Context context, boolean hapticAudioOnly) {throw new RuntimeException("Stub!");}

    public static void TriggerVoiceAudio(Context context) {throw new RuntimeException("Stub!");}

    /**
     * Deprecated like the Context-free TriggerVoiceAudio forms; EnableRecognizer(Context, boolean)
     * below is its counterpart.
     */
    @Deprecated
    public static void EnableRecognizer(boolean disable) {throw new RuntimeException("Stub!");}

    public static void EnableRecognizer(Context context, boolean disable) {throw new RuntimeException("Stub!");}

    public static boolean isRecognizerEnabled(Context context) {throw new RuntimeException("Stub!");}

    public static boolean isRecognizerTriggered(Context context) {throw new RuntimeException("Stub!");}

    /**
     * Timeout config: a current value, a maximum, and a boolean-returning setter.
     */
    public int getRecognizerTimeoutConfig() {throw new RuntimeException("Stub!");}

    public int getRecognizerTimeoutMax() {throw new RuntimeException("Stub!");}

    public boolean setRecognizerTimeoutConfig(int value) {throw new RuntimeException("Stub!");}

    public static boolean isRecognizerInitialized(Context context) {throw new RuntimeException("Stub!");}

    public static void startGlobalSpeechSettingsActivity(Context context) {throw new RuntimeException("Stub!");}

    public static float getEngineVersion() {throw new RuntimeException("Stub!");}

    /**
     * String names for an intent action and its extras.
     */
    public static final String ACTION_VOICE_COMMAND = "com.dalvefen.action.VOICE_COMMAND";

    public static final String RECOGNIZER_ACTIVE_BOOL_EXTRA = "active";

    public static final String PHRASE_STRING_EXTRA = "phrase";

    public static final String EXTRA_VOCAB_KB_PHRASES = "kb_phrases";

    public static final String EXTRA_VOCAB_KB_SUBSTITUTION = "kb_subst";

    public static final String EXTRA_PAUSE_ACCESSIBILITY = "pause_accessibility";

    /**
     * Built-in action numbers, consecutive from 1 to 12.
     */
    public static final int BUILT_IN_ACTION_SLEEP = 1;

    public static final int BUILT_IN_ACTION_COMMAND_LIST = 2;

    public static final int BUILT_IN_ACTION_SPEECH_SETTINGS = 3;

    public static final int BUILT_IN_ACTION_FLASHLIGHT_ON = 4;

    public static final int BUILT_IN_ACTION_FLASHLIGHT_OFF = 5;

    public static final int BUILT_IN_ACTION_VIEW_NOTIFICATIONS = 6;

    public static final int BUILT_IN_ACTION_CLEAR_NOTIFICATIONS = 7;

    public static final int BUILT_IN_ACTION_START_RECORDING = 8;

    public static final int BUILT_IN_ACTION_TAKE_PHOTO = 9;

    public static final int BUILT_IN_ACTION_ASSISTANT = 10;

    public static final int BUILT_IN_ACTION_ASSIST_ALEXA = 11;

    public static final int BUILT_IN_ACTION_ASSIST_GOOGLE = 12;

    /**
     * Key-press frequency values 0, 1 and 2.
     */
    public static final int KEY_FREQ_SINGLE_OR_REPEAT = 0;

    public static final int KEY_FREQ_SINGLE_PRESS = 1;

    public static final int KEY_FREQ_REPEATING = 2;
}
