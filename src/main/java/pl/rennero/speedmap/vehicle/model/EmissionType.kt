package pl.rennero.speedmap.vehicle.model

/**
 * Euro norm for pollution emission level.
 */
enum class EmissionType {
    /**
     * Declaration order fixes ordinals; reordering changes ordinal and compareTo results.
     */
    None,
    EuroI,
    EuroII,
    EuroIII,
    EuroIV,
    EuroV,
    EuroVI,
    EuroEEV,
    ElectricVehicle
}
