package com.bralevio.step

/** A parsed STEP file: the entity instances plus the HEADER section records. */
class StepFile(
    val entities: Map<Long, Instance>,
    val header: List<Record>,
) {
    operator fun get(id: Long): Instance? = entities[id]

    /** Resolve a V.Ref to its instance, or null. */
    fun deref(v: V?): Instance? = (v as? V.Ref)?.let { entities[it.id] }

    /** All instances that carry a record of [type] (complex instances are listed under each record type). */
    fun ofType(type: String): List<Instance> = typeIndex[type] ?: emptyList()

    /** Type -> instances, expanded so a complex instance appears under every record type. Built lazily once. */
    private val typeIndex: Map<String, List<Instance>> by lazy(LazyThreadSafetyMode.NONE) {
        val m = HashMap<String, ArrayList<Instance>>(entities.size / 8 + 16)
        for (inst in entities.values) {
            when {
                // An instance with no records is indexed under its own type.
                inst.records.isEmpty() -> m.getOrPut(inst.type) { ArrayList() }.add(inst)
                // A single record cannot repeat, so this path skips the dedup set.
                inst.records.size == 1 -> m.getOrPut(inst.records[0].type) { ArrayList() }.add(inst)
                else -> {
                    val seen = HashSet<String>(inst.records.size)
                    // A complex instance can repeat a record type, so the seen set keeps it listed
                    // only once under that type.
                    for (r in inst.records) if (seen.add(r.type)) m.getOrPut(r.type) { ArrayList() }.add(inst)
                }
            }
        }
        m
    }
}
