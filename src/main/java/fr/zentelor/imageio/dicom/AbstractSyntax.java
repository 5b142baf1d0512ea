package fr.zentelor.imageio.dicom;

import java.util.List;

/**
 * One presentation context: an abstract syntax, the transfer syntaxes proposed or accepted for
 * it, the roles of the requestor and the result of the negotiation.
 */
final class AbstractSyntax {
    /** The texts of the results, by result code. */
    static final String[] REASONS = {
        "acceptance",
        "user rejection",
        "no reason (provider rejection)",
        "abstract syntax not supported (provider rejection)",
        "transfer syntaxes not supported (provider rejection)"
    };

    /**
     * The presentation context ID. Only its low 8 bits are sent.
     */
    final int id;
    /** The abstract syntax UID. */
    final String name;
    /** Transfer syntax UIDs. */
    final List ts;
    /** 0 no role selection, 1 the requestor is SCU, 2 the requestor is SCP, 3 both. */
    int role;
    /**
     * The transfer syntax chosen by the acceptor; null until then.
     */
    TransferSyntax selected_ts;
    /**
     * A result code and an index into REASONS; 0 for a proposed context.
     */
    int reason;

    AbstractSyntax(int id, String name, List ts) {
        this(id, name, ts, 0);
    }

    AbstractSyntax(int id, String name, List ts, int role) {
        this.id = id;
        this.name = name;
        this.ts = ts;
        this.role = role;
    }
}
