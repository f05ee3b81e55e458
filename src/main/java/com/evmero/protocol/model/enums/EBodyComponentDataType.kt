/*
 * Holds the single body-component data type, MANUALLY, used for composite checkups.
 */
package com.evmero.protocol.model.enums

enum class EBodyComponentDataType(){
    MANUALLY//复合体检
}
