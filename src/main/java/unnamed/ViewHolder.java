/*
 * Looks up the child views of one mail-list row once, so a recycled row can be filled without
 * searching again.
 */
package unnamed;

import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pelraro.fragments.view.MailItemTextView;

import tormail.mail.ru.R;

/**
 *
 *
 * Pattern "ViewHolder" для оптимизации при переиспользовании view item в списке
 * */

public class ViewHolder {

    public final TextView dateView;//дата письма
    /**
     * Sender and subject are cast to MailItemTextView, so those ids must point to that type in the
     * row layout.
     */
    public final MailItemTextView senderView;//отправитель
    public final MailItemTextView subjectView;//тема сообщения
    public final ImageView importantIcon;//иконка !
    public final ImageView flagIcon;//иконка флаг
    public final ImageView attachIcon;//иконка скрепка
    public final ImageView unreadIcon;//иконка непрочитанное сообщение
    public final ImageView forwardIcon;//переслано
    public final ImageView replyIcon;//отвечено
    /**
     * checkbox and checkboxView are the same view, one typed as Checkable for its state and one as
     * a plain View.
     */
    public final Checkable checkbox;
    public final View checkboxView;
    public final ImageView transactionIcon;

    /**
     * An id missing from the layout leaves its field null. A view of another type makes its cast
     * throw ClassCastException.
     */
    public ViewHolder(View itemView) {
        dateView = (TextView) itemView.findViewById(R.id.date);
        senderView = (MailItemTextView) itemView.findViewById(R.id.sender);
        subjectView = (MailItemTextView) itemView.findViewById(R.id.subject);
        importantIcon = (ImageView) itemView.findViewById(R.id.important);
        flagIcon = (ImageView) itemView.findViewById(R.id.flag);
        attachIcon = (ImageView) itemView.findViewById(R.id.attach);
        unreadIcon = (ImageView) itemView.findViewById(R.id.unread);
        forwardIcon = (ImageView) itemView.findViewById(R.id.forward);
        replyIcon = (ImageView) itemView.findViewById(R.id.reply);
        checkbox = (Checkable) itemView.findViewById(R.id.checkbox);
        checkboxView = itemView.findViewById(R.id.checkbox);
        transactionIcon = (ImageView) itemView.findViewById(R.id.transaction_icon);
    }
}
