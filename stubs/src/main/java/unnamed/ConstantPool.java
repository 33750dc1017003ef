package unnamed;

import com.ibm.wala.ssa.SymbolTable;

/**
 * Stand-in for the call-graph engine's constant pool (a renamed engine API that can't be had here): a WALA SymbolTable's string constants.
 */
public final class ConstantPool {

    private final SymbolTable table;

    ConstantPool(SymbolTable table) {
        this.table = table;
    }

    public boolean isUtf8Entry(int value) {
        return table.isStringConstant(value);
    }

    public String getUtf8(int value) {
        return table.getStringValue(value);
    }
}
