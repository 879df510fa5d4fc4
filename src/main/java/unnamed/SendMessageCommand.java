/*
 * Sends one MIME message through Transport with the login and password from the login params,
 * returning OK or an ERROR without data. The message is wrapped in an ObservableMessage, and every
 * observer method delegates to that wrapper. A cancel observer is attached for the duration of the
 * send and removed afterwards.
 */
package unnamed;

import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.imap.CancelledCommandObserver;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

@ExecutionPool(pool = "IMAP")
class SendMessageCommand extends Command<MimeMessage, CommandStatus<AsyncCommandResult>> implements ProgressObservable<AttachmentsUploader.UploadProgress> {

    private final ImapLoginParams config;
    private final ObservableMessage observableMessage;
    /**
     * Bound to this command and paired with the CancelledCommandException catch in sendMessage.
     */
    private final ProgressObserver<AttachmentsUploader.UploadProgress> cancelObserver = new CancelledCommandObserver<>(this);
    @Override
    public void notifyObservers(final AttachmentsUploader.UploadProgress observable) {
        notifyProgress(observable);
    }


    @Override
    protected CommandStatus<AsyncCommandResult> onExecute() {
        return sendMessage();
    }

    public SendMessageCommand(final MimeMessage aMimeMessage, final ImapLoginParams aConfiguration) {
        super(aMimeMessage);
        config = aConfiguration;
        observableMessage = new ObservableMessage(aMimeMessage);
    }

    protected CommandStatus<AsyncCommandResult> sendMessage() {
        CommandStatus<AsyncCommandResult> ret;
        try {
            addObserver(cancelObserver);
            // Sends the observable wrapper rather than the raw message so that its observers,
            // including the cancel observer, are involved.
            Transport.send(observableMessage, config.getLogin(), config.getPassword());
            ret = new CommandStatus.OK<AsyncCommandResult>(new AsyncCommandResult());
        } catch (MessagingException e) {
            // The exception detail is dropped; callers see only ERROR with no data, the same as on
            // cancellation.
            ret = new CommandStatus.ERROR<AsyncCommandResult>();
        } catch (CancelledCommandObserver.CancelledCommandException e) {
            ret = new CommandStatus.ERROR<AsyncCommandResult>();
        } finally {
            // Removed in finally so the cancel observer does not stay on the message after
            // success, error or cancellation.
            removeObserver(cancelObserver);
        }
        return ret;
    }

    @Override
    public void addObserver(ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
        observableMessage.addObserver(observer);
    }

    @Override
    public void removeObserver(ProgressObserver<AttachmentsUploader.UploadProgress> observer) {
        observableMessage.removeObserver(observer);
    }

    @Override
    public List<ProgressObserver<AttachmentsUploader.UploadProgress>> getObservers() {
        return observableMessage.getObservers();
    }

    public void notifyProgress(AttachmentsUploader.UploadProgress state) {
        observableMessage.notifyProgress(state);
    }
}
