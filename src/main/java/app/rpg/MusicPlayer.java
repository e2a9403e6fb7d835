/*
 * Keeps one MIDI Player per track in an eight-slot array and tracks the playing one in
 * currentTrack, which is -1 when nothing plays. play tears down every player before loading a
 * different track, so a track switch always reloads from the resource. Requests are ignored while
 * the game's player has sound off, and media exceptions are swallowed.
 */
package app.rpg;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 音乐播放器
 */
public final class MusicPlayer {

	/**
	 * 游戏变量
	 */
	Game game;
	
	/**
	 * 当前曲目
	 */
	public byte currentTrack;

	/**
	 * MIDI播放器
	 */
	Player[] players;

	public MusicPlayer(Game game) {
		this.game = game;
		players = new Player[8];
		currentTrack = -1;
	}
	
	/**
	 * 指定的曲目是否在播放
	 */
	public final boolean isPlaying(byte track) {
		if (this.currentTrack == track && players[track] != null
				&& players[track].getState() == Player.STARTED) {
			return true;
		}
		return false;
	}
	
	/**
	 * 关闭歌曲播放器
	 * @param track 曲目
	 */
	private void closePlayer(byte track) {
		try {
			if (players[track] != null) {
				players[track].stop();
				players[track].deallocate();
				players[track].close();
				players[track] = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 加载曲目
	 * @param track 曲目
	 */
	private void loadTrack(byte track) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream("/res/" + (track + 1) + ".mid");
			players[track] = Manager.createPlayer(is, "audio/midi");
		} catch (Exception e) {
			System.out.println("DDGAudio Constructor: " + e);
		}
		// 曲目0、1、6循环播放，其余只播放一次
		players[track].setLoopCount(track == 0
				|| track == 6 || track == 1 ? -1 : 1);
	}

	/**
	 * 播放曲目
	 * @param track 曲目
	 */
	public final void play(byte track) {
		if (game.player.soundOn == false) {
			return;
		}

		// Only a change of track reloads. Asking for the current track skips straight to the stop
		// and start below.
		if (track >= 0 && this.currentTrack != track) {
			stopAll();
			closePlayer(track);

			try {
				loadTrack(track);
				players[track].realize();
				players[track].prefetch();
			} catch (Exception e) {
			}
		}

		if (track >= 0) {
			try {
				players[track].stop();
				players[track].start();
				this.currentTrack = track;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 停止播放
	 */
	public final void stopAll() {
		for (byte i = 0; i < players.length; i++) {
			releasePlayer(i);
		}
		currentTrack = -1;
	}

	/**
	 * 释放音乐
	 * @param track 曲目
	 */
	private void releasePlayer(byte track) {
		try {
			if (players[track] != null) {
				players[track].stop();
				players[track].deallocate();
				players[track].close();
			}
		} catch (Exception e) {
		}
		// The slot is cleared even when stop or close threw, whereas closePlayer clears it only
		// after all three calls succeed.
		players[track] = null;
	}
}
