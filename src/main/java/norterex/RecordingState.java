/*
 * The four states a recording can be in.
 */
package norterex;

enum RecordingState {
    IDLE,
    STARTING,
    RECORDING,
    TRANSCRIBING
}
