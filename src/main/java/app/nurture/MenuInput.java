/*
 * Handles keys for a two-level menu and returns 3 to leave for a dialog, or 1 to stay. At level 0
 * (inSelection 0) the cursor toggles between two entries. Confirming entry 0 opens level 1, a list
 * over options seen through a three-row window kept by scrollOffset, and confirming entry 1
 * leaves. update keeps music track 0 playing when sound is on, then handles input.
 */
package app.nurture;

public final class MenuInput
{
  GameScreen game;
  int[] options;
  int inSelection;
  int cursor;
  int scrollOffset;
  
  public MenuInput(GameScreen gameScreen)
  {
    this.game = gameScreen;
  }
  
  private byte handleInput()
  {
    // Input waits while game messages are shown, and no keys are consumed.
    if (this.game.messagesVisible) {
      return 1;
    }
    // From level 0, back leaves for the dialog of chapter 5 when saveData.level is 4 and of
    // chapter 3 otherwise. From level 1, back returns to level 0.
    if (this.game.consumeKey(262144, true))
    {
      if (this.inSelection == 0)
      {
        this.game.pendingChapter = 3;
        if (this.game.saveData.level == 2) {
          this.game.pendingChapter = 3;
        } else if (this.game.saveData.level == 4) {
          this.game.pendingChapter = 5;
        }
        this.game.pendingDialog = 5;
        return 3;
      }
      this.inSelection = 0;
      this.cursor = 0;
    }
    else if ((this.game.consumeKey(1024, true)) || (this.game.consumeKey(4, true)))
    {
      if (this.inSelection == 0) {
        // At level 0, both up and down toggle the cursor between 0 and 1.
        this.cursor = (1 - this.cursor);
      } else if ((this.scrollOffset > 0) || ((this.scrollOffset == 0) && (this.cursor > 0)))
      {
        this.cursor = ((this.cursor - 1 + this.options.length) % this.options.length);
        if (this.cursor - this.scrollOffset < 0) {
          this.scrollOffset -= 1;
        }
      }
    }
    else if ((this.game.consumeKey(16384, true)) || (this.game.consumeKey(256, true)))
    {
      if (this.inSelection == 0) {
        this.cursor = (1 - this.cursor);
      } else if (this.cursor < this.options.length - 1)
      {
        this.cursor = ((this.cursor + 1) % this.options.length);
        // Keeps the cursor within rows scrollOffset to scrollOffset + 2. Example: cursor 2 with
        // offset 0, then down, gives cursor 3 and offset 1.
        if (this.cursor - this.scrollOffset > 2) {
          this.scrollOffset += 1;
        }
      }
    }
    else if (((	this.game.consumeKey(131072, true)) || 
      (this.game.consumeKey(4096, true)) || (this.game.consumeKey(32, true))) && (this.inSelection == 0))
    {
      if (this.cursor != 0)
      {
        // Unlike the back key, no default of 3 is set first, so for other levels pendingChapter
        // keeps its earlier value.
        if (this.game.saveData.level == 2) {
          this.game.pendingChapter = 3;
        } else if (this.game.saveData.level == 4) {
          this.game.pendingChapter = 5;
        }
        this.game.pendingDialog = 5;
        return 3;
      }
      this.inSelection = 1;
      this.cursor = 0;
    }
    return 1;
  }
  
  public final byte update()
  {
    if ((this.game.saveData.soundOn) && (!this.game.music.isPlaying((byte)0)))
    {
      this.game.music.stopAll();
      this.game.music.play((byte)0);
    }
    return handleInput();
  }
}
