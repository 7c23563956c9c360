package params;

/**
 * Marks what a host hands to the control view through setVdoParamsGenerator; it declares nothing.
 */
public interface VdoParamsGenerator {
}
