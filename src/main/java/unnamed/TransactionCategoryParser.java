/*
 * Maps a JSON object's transaction_category string to a MailItemTransactionCategory constant.
 * Every enum constant is indexed by its toString value at construction, and lookups go through
 * that map.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;

public class TransactionCategoryParser extends JsonParser {

    private Map<String, MailItemTransactionCategory> categoriesByName = new HashMap<>();

    public TransactionCategoryParser(){
        registerCategories();
    }

    private void registerCategories() {
        for (MailItemTransactionCategory category : MailItemTransactionCategory.values()) {
            // Keys are toString values, so the JSON text must match exactly, including case.
            categoriesByName.put(category.toString(), category);
        }
    }

    public MailItemTransactionCategory parseCategory(JSONObject jsonObject) throws JSONException {
        MailItemTransactionCategory transactionCategory = null;
        // Returns null when the key is missing or its text matches no constant.
        if (jsonObject.has("transaction_category")) {
            final String transactionCategoryText = jsonObject.getString("transaction_category");
            transactionCategory = categoriesByName.get(transactionCategoryText);
        }
        return transactionCategory;
    }

    @Override
    public Object parse(JSONObject object) throws JSONException {
        return parseCategory(object);
    }
}
