package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

  /**
   * Translate a Motorola keyCode to the matching Nokia keyCode.
   * Codes without a mapping are returned unchanged.
   *
   * @param keyCode the Motorola keyCode
   * @return the Nokia keyCode
   */
  private int translateMotoKeyToNokiaRetrans(int keyCode) {
    switch (keyCode) {
      case -22:
      case 22:
        return -7;
      case -21:
      case 21:
        return -6;
      case -20:
      case 20:
        return -5;
      case -6:
      case 6:
        return -2;
      case -5:
      case 5:
        return -4;
      case -2:
      case 2:
        return -3;
      case -1:
      case 1:
        return -1;
      case '2':
        return '4';
      case '3':
        return '0';
      case '4':
        return '2';
      case '6':
        return '9';
      case '7':
        return '3';
      case '8':
        return '7';
      case '9':
        return '8';
    }
    return keyCode;
  }

  public void KEYPRESSED(int keyCode){}
  /* (non-Javadoc)
   * @see javax.microedition.lcdui.Canvas#keyPressed(int)
   */
  public void keyPressed(int keyCode) {
    keyCode = this.translateMotoKeyToNokiaRetrans(keyCode);
    this.KEYPRESSED(keyCode);
  }

  public void KEYRELEASED(int keyCode){}

  /* (non-Javadoc)
   * @see javax.microedition.lcdui.Canvas#keyReleased(int)
   */
  public void keyReleased(int keyCode) {
    keyCode = this.translateMotoKeyToNokiaRetrans(keyCode);
    this.KEYRELEASED(keyCode);
  }

  public void KEYREPEATED(int keyCode){}

  /* (non-Javadoc)
   * @see javax.microedition.lcdui.Canvas#keyRepeated(int)
   */
  public void keyRepeated(int keyCode) {
    keyCode = this.translateMotoKeyToNokiaRetrans(keyCode);
    this.KEYREPEATED(keyCode);
  }
  
  public int getWidth(){
    return 176;
  }
  public int getHeight(){
    return 205;
  }
  protected FullCn(){
    this.setFullScreenMode(true);
  }
}
