// Stand-in for the native library Starrocks (not the product's engine): quads part (pipelines,
// the four index kinds, readers, index SST bulk load, dump, vacuum and compaction).
//
// Storage of an index column family (see quads.cpp):
//   ternary  key: x, y, z, ctx in the index's order;  value: lineage, 8-byte big-endian txn
//            begin timestamps, top bit set for a delete, oldest first.
//   binary   key: x, y, ctx (BinaryCount fields) in the order of the Java comparator;
//   unary    key: x, ctx in the order of the Java comparator;
//   context  key: ctx;
//            value of the three count kinds: (txn ts, delta) pairs, 8-byte big-endian each.
// Key fields are 8-byte big-endian with the sign bit flipped, so byte order = signed order.
#ifndef STARROCKS_STANDIN_QUADS_H
#define STARROCKS_STANDIN_QUADS_H

#include "core.h"

namespace sr {
namespace quads {

enum IndexKind { TERNARY = 0, BINARY, UNARY, CONTEXT };

// Layout of one index: rec = the fields Java passes and reads (ternary x,y,z,ctx; binary x,y,ctx;
// unary x,ctx; context ctx); key field i is rec[perm[i]]; rec field j of a quad is quad[proj[j]].
struct IndexInfo {
    int kind = TERNARY;
    int ordinal = 0;
    int fields = 4;
    int perm[4] = {0, 1, 2, 3};
    int proj[4] = {0, 1, 2, 3};
};

// false when the column family is no index of a database
bool infoOf(const Cf* theCf, IndexInfo& theInfo);

}  // namespace quads
}  // namespace sr

#endif
