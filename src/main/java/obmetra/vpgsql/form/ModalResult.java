/*
 * Outcome a dialog reports from showModal; FxmlForm starts every form at Cancel.
 */
package obmetra.vpgsql.form;

public enum ModalResult {
    OK,
    Cancel,
    Yes,
    No
}
