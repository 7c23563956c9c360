/*
 * Immutable row pairing a module name and a function name with how many calls were counted for
 * that pair.
 */
package usage;

/**
 * One usage row: how often a public SDK function of a module was called.
 */
public final class ApiUsage {
    private final String module;
    private final String function;
    public final int count;

    public ApiUsage(String module, String function, int count) {
        this.module = module;
        this.function = function;
        this.count = count;
    }

    public String getModule() {
        return module;
    }

    public String getFunction() {
        return function;
    }
}
