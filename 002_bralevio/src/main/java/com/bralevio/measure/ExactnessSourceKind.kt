package com.bralevio.measure

/** Source provenance class encoded in [ExactnessTruthCase.file]. */
enum class ExactnessSourceKind { GENERATED, RESOURCE, EXTERNAL, UNKNOWN }
