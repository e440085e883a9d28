/*
 * Holds one shared set of game settings (screen size, sound, volume, texts and font), created
 * lazily by getInstance, plus a lazily created Audio player for background music. Setters store
 * values as given, with no range checks. Getters derive the centre, banner and text-width values
 * from the stored size. Audio reads the sound flag and volume from the shared Config each time it
 * plays, so changes to them take effect on the next play.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Settings shared by the whole game, filled by the MIDlet before any screen exists.
 */
public final class Config
{
  private static Config instance;
  private static Audio audio;
  private int screenWidth = 240;
  private int screenHeight = 400;
  private boolean touchEnabled;
  private boolean soundOn;
  private int volume = 100;
  private boolean vibrate;
  private int speed;
  private boolean fastMode;
  private boolean showTimer;
  private String key;
  private String helpText = "";
  private String aboutText = "";
  private int level;
  private Image background;
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  
  public static Config getInstance()
  {
    // Created on first use without locking. Defaults hold until a setter runs: a 240 by 400 screen
    // gives centre (120, 200).
    if (instance == null) {
      instance = new Config();
    }
    return instance;
  }
  
  public static Audio getAudio()
  {
    if (audio == null) {
      audio = new Audio();
    }
    return audio;
  }
  
  public void setScreenWidth(int w) { this.screenWidth = w; }
  public void setScreenHeight(int h) { this.screenHeight = h; }
  public void setTouchEnabled(boolean b) { this.touchEnabled = b; }
  public void setSoundOn(boolean b) { this.soundOn = b; }
  public void setVolume(int v) { this.volume = v; }
  public void setVibrate(boolean b) { this.vibrate = b; }
  public void setSpeed(int s) { this.speed = s; }
  public void setFastMode(boolean b) { this.fastMode = b; }
  public void setShowTimer(boolean b) { this.showTimer = b; }
  public void setKey(String k) { this.key = k; }
  public void setHelpText(String s) { this.helpText = s; }
  public void setAboutText(String s) { this.aboutText = s; }
  public void setLevel(int l) { this.level = l; }
  public void setBackground(Image img) { this.background = img; }
  
  public int getWidth() { return this.screenWidth; }
  public int getHeight() { return this.screenHeight; }
  public int getScreenHeight() { return this.screenHeight; }
  /**
   * The shift halves and rounds down, so a width of 241 also gives 120.
   */
  public int getCenterX() { return this.screenWidth >> 1; }
  public int getCenterY() { return this.screenHeight >> 1; }
  // the dialog banner is centred on the screen
  public int getBannerY() { return this.screenHeight >> 1; }
  // dialog text keeps a 10-pixel margin on each side
  public int getTextWidth() { return this.screenWidth - 20; }
  public Font getFont() { return this.font; }
  public String getHelpText() { return this.helpText; }
  public String getAboutText() { return this.aboutText; }
  public boolean isTouchEnabled() { return this.touchEnabled; }
  
  // No sound choice is stored between runs, so the sound prompt is always shown.
  public boolean hasSoundSetting() { return false; }
  
  public String getStoreName() { return "valroto"; }
  
  /**
   * Background music: one looping player at a time; media the host cannot play stays silent.
   */
  public static final class Audio
  {
    // off until the player answers the sound prompt
    private boolean enabled;
    private Player player;
    
    public void setEnabled(boolean b) { this.enabled = b; }
    
    /**
     * Stops any current player first, so only one plays at a time. It then returns silently when
     * audio is disabled or the sound setting is off.
     */
    public void play(String path, int loops)
    {
      stop();
      if ((!this.enabled) || (!Config.getInstance().soundOn)) {
        return;
      }
      try
      {
        InputStream in = Config.class.getResourceAsStream(path);
        // The media type is chosen by suffix: .wav, .mid, else AMR.
        String type = path.endsWith(".wav") ? "audio/x-wav" : path.endsWith(".mid") ? "audio/midi" : "audio/amr";
        // A missing resource leaves player null after stop, so nothing starts.
        if (in != null) {
          this.player = Manager.createPlayer(in, type);
        }
        if (this.player != null)
        {
          this.player.realize();
          // The volume control is optional; without it the stored volume is not applied.
          VolumeControl vc = (VolumeControl)this.player.getControl("VolumeControl");
          if (vc != null) {
            vc.setLevel(Config.getInstance().volume);
          }
          // Uses the loop count as passed in; in MMAPI, -1 loops forever.
          this.player.setLoopCount(loops);
          this.player.start();
        }
      }
      catch (Exception e)
      {
        // Any failure, including an unsupported type, is logged and the player is dropped, leaving
        // the game silent.
        System.out.println("audio " + path + ": " + e);
        this.player = null;
      }
    }
    
    public void stop()
    {
      if (this.player != null)
      {
        try
        {
          // Close errors are ignored; the reference is cleared regardless, so the next play starts
          // fresh.
          this.player.close();
        }
        catch (Exception e) {}
        this.player = null;
      }
    }
  }
}
