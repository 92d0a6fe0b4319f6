package quarovan.apps.mjpeg;

/**
 * Progress callbacks of MjpegFrameBuilder.play(), made on the player thread.
 */
public interface MjpegVideoFeedback {
	/**
	 * The tests expect this call before all the others.
	 */
	public void initializing(MjpegDataStream.VideoMetaData metadata);

	/**
	 * pendingFrames is -1 for the first frame, which is shown before any buffering.
	 */
	public void playing(int pendingFrames);

	public void lagging(int ms);

	public void startBuffering();

	public void bufferingProgress(int filled, int total);

	public void finishBuffering();

	/**
	 * The tests expect this as the last call.
	 */
	public void reachedEndOfVideo();
}
