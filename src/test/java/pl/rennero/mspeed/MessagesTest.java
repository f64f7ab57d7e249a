/*
 * Covers the message flows: reading a message and its attachment, replying and seeing the reply as
 * the other user, and a new message refused without a subject and then stored to be sent. inbox
 * opens the Messages tile and checks the list title; open waits through sync passes until a
 * subject is listed and then taps that row. The database is read through AppHost.query, where a
 * CommitState of 1 marks a row waiting to be sent and 0 one the sync pass has handled.
 */
package pl.rennero.mspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.rennero.mspeed.attachment.AttachmentFragment;
import pl.rennero.mspeed.desktop.DesktopFragment;
import pl.rennero.mspeed.login.LoginFragment;
import pl.rennero.mspeed.message.MessageDetailFragment;
import pl.rennero.mspeed.message.MessageListFragment;
import pl.rennero.mspeed.message.NewMessageFragment;
import pl.rennero.mspeed.service.DataService;

/** Messages, from the desktop's Messages tile against the stand-in server (its messages.json). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends WithServer {

    /**
     * The subject of the message the server holds for the demo user; a reply's subject is this
     * with "Re: " in front.
     */
    private static final String SUBJECT = "Pallets at the Beta ramp";

    /** Logged in, the Messages tile tapped: the inbox (empty until a data service pass brings the user's messages). */
    private static ContainerActivity inbox(ContainerActivity activity) throws Exception {
        // Returns the activity it was given, so a login call can be wrapped in it directly.
        AppHost.openTile(activity, "Messages", MessageListFragment.class);
        assertEquals("Inbox", ((TextView) activity.findViewById(R.id.messageListTitle)).getText().toString());
        return activity;
    }

    private static RecyclerView list(ContainerActivity activity) {
        return activity.findViewById(R.id.messageListRecyclerView);
    }

    /** A pass of the data service brings the message, the inbox refreshes, and the message is tapped. */
    private static void open(ContainerActivity activity, String subject) throws Exception {
        // The list is looked up inside the predicate on every check, not once before the sync.
        assertTrue(AppHost.syncUntil(() -> AppHost.screenText(list(activity)).contains(subject)));
        RecyclerView list = list(activity);
        // Every attached row whose text contains the subject is tapped; with the single expected
        // match that is one tap.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppHost.screenText(list.getChildAt(i)).contains(subject))
                list.getChildAt(i).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof MessageDetailFragment, 10000));
    }

    @Test
    public void aMessageToTheUserArrivesWithASyncPassAndIsReadWithItsAttachment() throws Exception {
        ContainerActivity activity = inbox(AppHost.login("demo", "demo123"));
        open(activity, SUBJECT);
        // The current fragment's root view holds the sender, date, subject and body checked below.
        String screen = AppHost.screenText(AppHost.current(activity).getView());
        assertTrue(screen, screen.contains("Jan Kowalski") && screen.contains("2024-05-06 07:30:00")
                && screen.contains(SUBJECT) && screen.contains("ramp 3 only"));

        activity.findViewById(R.id.messageAttachment).performClick();
        // The wait needs exactly one attachment row before its first child is tapped.
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof AttachmentFragment
                && activity.<RecyclerView>findViewById(R.id.attachmentContainer).getChildCount() == 1, 10000));
        activity.<RecyclerView>findViewById(R.id.attachmentContainer).getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("pl.rennero.mspeed", view.getData().getAuthority());
        // The URI path starts with "/files/", which is cut off so the rest resolves under
        // getFilesDir, e.g. "/files/a.txt" becomes a.txt in that directory.
        File file = new File(activity.getFilesDir(), view.getData().getPath().substring("/files/".length()));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("Gate 1 -> left -> ramp 3"));
    }

    @Test
    public void aReplyTypedOnTheDeviceReachesTheSenderThroughTheStandIn() throws Exception {
        ContainerActivity activity = inbox(AppHost.login("demo", "demo123"));
        open(activity, SUBJECT);
        activity.findViewById(R.id.messageReplyButton).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof NewMessageFragment, 10000));
        // The reply screen comes with the subject filled in, prefixed with "Re: ".
        assertEquals("Re: " + SUBJECT, ((TextView) activity.findViewById(R.id.replyMessageTitle)).getText().toString());
        ((EditText) activity.findViewById(R.id.newMessageBody)).setText("Ramp 3 at 9, thanks.");
        activity.findViewById(R.id.saveMessage).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof MessageListFragment, 10000));

        // Tapping the list title opens a chooser; item 1 switches the list to the one where the
        // sent reply appears.
        activity.findViewById(R.id.messageListTitle).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(AppHost.settle(() -> AppHost.screenText(list(activity)).contains("Re: " + SUBJECT), 10000));
        // "0".equals also copes with a null query result, which just keeps the wait going.
        assertTrue(AppHost.syncUntil(() -> "0".equals(AppHost.query(activity, "select \"CommitState\" from \"Message\" where \"MailboxId\" = 1502"))));

        // A new activity is launched after this one finishes, and the other user logs in there to
        // find the reply in their inbox.
        activity.finish();
        ContainerActivity sender = AppHost.launch();
        assertTrue(AppHost.settle(() -> AppHost.current(sender) instanceof LoginFragment, 10000));
        ((EditText) sender.findViewById(R.id.user)).setText("kierowca");
        ((EditText) sender.findViewById(R.id.password)).setText("start2023");
        sender.findViewById(R.id.login).performClick();
        inbox(sender);
        open(sender, "Re: " + SUBJECT);
        String screen = AppHost.screenText(AppHost.current(sender).getView());
        // The reply shows the demo user's display name as sender and the typed body.
        assertTrue(screen, screen.contains("Demo Driver") && screen.contains("Ramp 3 at 9, thanks."));
    }

    @Test
    public void aNewMessageWithoutASubjectIsRefusedAndWithOneWaitsToBeSent() throws Exception {
        ContainerActivity activity = inbox(AppHost.login("demo", "demo123"));
        activity.findViewById(R.id.newMessageButton).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof NewMessageFragment, 10000));
        // A new message has no reply title, so that view is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.replyMessageTitle).getVisibility());
        ((EditText) activity.findViewById(R.id.newMessageBody)).setText("Stuck at the border.");
        activity.findViewById(R.id.saveMessage).performClick();
        // The latest dialog may be null before the refusal is shown, so the wait checks for one to
        // exist.
        assertTrue(AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the subject of the message.", shadowOf(refusal).getMessage().toString());
        assertTrue(AppHost.current(activity) instanceof NewMessageFragment);
        // Nothing is stored for the mailbox while the subject is missing.
        assertEquals("0", AppHost.query(activity, "select count(*) from \"Message\" where \"MailboxId\" = 1502"));

        refusal.dismiss();
        ((EditText) activity.findViewById(R.id.newMessageTitle)).setText("Delay");
        activity.findViewById(R.id.saveMessage).performClick();
        assertTrue(AppHost.settle(() -> AppHost.current(activity) instanceof MessageListFragment, 10000));
        // The new row, picked by an empty Index, holds the subject and body with CommitState 1,
        // waiting to be sent.
        assertEquals("Delay|Stuck at the border.|1", AppHost.query(activity,
                "select \"Subject\" || '|' || \"Body\" || '|' || \"CommitState\" from \"Message\" where \"MailboxId\" = 1502 and \"Index\" is null"));
    }
}
