/*
 * Adds nothing to NoItemsRow, so callers can only tell it apart by its type.
 */
package mobi.melvivex.calorix.ui.list;

public class ProgressRow extends NoItemsRow {

}
