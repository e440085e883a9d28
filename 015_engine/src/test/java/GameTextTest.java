/*
 * Compares a few GameText entries with strings written as Unicode escapes, so a source encoding
 * mismatch in the build fails the test, and checks that there are five help topics.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zendeza.engine.GameText;

public class GameTextTest
{
  @Test
  public void cyrillicTablesSurviveTheBuildEncoding()
  {
    assertEquals("\u0432\u044b\u043a\u043b", GameText.onOffLabels[1]);
    assertEquals("\u0437\u0432\u0443\u043a", GameText.feedbackOptions[0]);
    assertEquals(5, GameText.helpTopics.length);
    assertEquals("\u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435", GameText.helpTopics[4]);
  }
}
