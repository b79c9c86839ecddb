// Stand-in for luizgrp SectionedRecyclerViewAdapter (not served by any registry): the layouts of a section's parts.
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * Keeps only item, header and footer layouts, while the library's parameters also hold loading,
 * failed and empty layouts.
 */
public final class SectionParameters {
    public final Integer itemResourceId;
    public final Integer headerResourceId;
    public final Integer footerResourceId;

    private SectionParameters(Builder builder) {
        itemResourceId = builder.itemResourceId;
        headerResourceId = builder.headerResourceId;
        footerResourceId = builder.footerResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Integer itemResourceId, headerResourceId, footerResourceId;

        public Builder itemResourceId(int id) { itemResourceId = id; return this; }
        public Builder headerResourceId(int id) { headerResourceId = id; return this; }
        public Builder footerResourceId(int id) { footerResourceId = id; return this; }
        public SectionParameters build() { return new SectionParameters(this); }
    }
}
