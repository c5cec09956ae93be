package top.calnono.shuati;

/**
 * An empty final class with no fields, methods or constructors declared.
 */
public final class HqHeadMerger$$ExternalSyntheticApiModelOutline0 {
}
