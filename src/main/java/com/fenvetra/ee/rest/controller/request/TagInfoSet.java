/*
 * Holds a set of TagInfo values as a SingularitySerializable object, annotated for proto
 * generation into Tags.proto.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.tag.TagInfo;

import java.util.HashSet;
import java.util.Set;

@GenProto(protoFile = "Tags.proto")
public class TagInfoSet implements SingularitySerializable {

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    @FieldPosition(2)
    private Set<TagInfo> tags;

    public TagInfoSet() {
        // The no-argument constructor starts with an empty HashSet, so getTags returns a non-null
        // set until setTags replaces it.
        this.tags = new HashSet<>();
    }

    public TagInfoSet(Set<TagInfo> tags) {
        // Keeps the given set reference itself, so later changes to the caller's set show through
        // getTags, and a null argument is stored as null.
        this.tags = tags;
    }

    public Set<TagInfo> getTags() {
        return tags;
    }

    public void setTags(Set<TagInfo> tags) {
        this.tags = tags;
    }
}
