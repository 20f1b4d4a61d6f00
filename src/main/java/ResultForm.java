import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ResultForm extends Form implements CommandListener
{
    private midlet owner;
    private StringItem summaryItem;
    private final Command closeCommand;
    public static boolean fromRace;
    public static boolean busy;
    public static int[] actionTextIndex;
    String[] digitLabels;

    static {
        ResultForm.busy = false;
        ResultForm.fromRace = false;
        ResultForm.actionTextIndex = new int[] { 55, 56, 57, 58, 59, 60, 61 };
    }

    public ResultForm(final midlet owner) {
        // formId is 1, 4 or 5 from the main menu, each the texts index of the label that
        // chose it.
        super(MenuCanvas.texts[midlet.formId]);
        this.digitLabels = new String[] { "4", "6", "8", "5", "2", "7", "9" };
        this.closeCommand = new Command(MenuCanvas.texts[9], 2, 2);
        this.summaryItem = null;
        this.owner = owner;
        final StringBuffer sb = new StringBuffer("");
        switch (midlet.formId) {
            case 1: {
                for (int i = 0; i < 6; ++i) {
                    sb.append(MenuCanvas.texts[MenuCanvas.trackTextIndex[i]]);
                    sb.append("\n");
                    // The appended score is whatever ScoreCanvas.bestTime holds after loading
                    // entry i + 1; a negative value prints as ----.
                    midlet.loadGhostTable(i + 1, null, null, true);
                    if (ScoreCanvas.bestTime >= 0) {
                        sb.append(ScoreCanvas.bestTime);
                    }
                    else {
                        sb.append("----");
                    }
                    sb.append("\n");
                }
                break;
            }
            case 4: {
                sb.append(MenuCanvas.texts[62]);
                // actionTextIndex and digitLabels pair up by position, so digitLabels must be at
                // least as long as actionTextIndex.
                for (int j = 0; j < ResultForm.actionTextIndex.length; ++j) {
                    sb.append(MenuCanvas.texts[ResultForm.actionTextIndex[j]]);
                    sb.append(MenuCanvas.texts[54]);
                    sb.append(this.digitLabels[j]);
                    sb.append("\n");
                }
                sb.append(MenuCanvas.texts[51]);
                break;
            }
            case 5: {
                sb.append(MenuCanvas.texts[52]);
                break;
            }
        }
        // Only ids 1, 4 and 5 get text and the close command; any other id leaves the form empty,
        // with no command added here.
        switch (midlet.formId) {
            case 1:
            case 4:
            case 5: {
                this.summaryItem = new StringItem("", sb.toString());
                this.append(this.summaryItem);
                this.addCommand(this.closeCommand);
                break;
            }
        }
        this.setCommandListener(this);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Any command closes the form. fromRace picks the destination and is cleared on the
        // way out.
        if (!ResultForm.fromRace) {
            ResultForm.busy = false;
            this.owner.showScreen(1);
        }
        else {
            ResultForm.busy = false;
            ResultForm.fromRace = false;
            this.owner.returnToRace();
        }
    }

}
