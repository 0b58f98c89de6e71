/*
 * Holds one command aimed at a named characteristic, saying whether to read, write or be notified.
 * It can carry an optional payload as text, as bytes, or as an integer with an integer type. Each
 * constructor chains down to the primary one, which fills only the command type and the
 * characteristic. The constructor then sets the data type and the one payload field that matches
 * its argument, and the other payload fields stay null.
 */
package com.pelbenex.traincontroller

class TrainCommand(commandType:CommandType, characteristic:String) {

    @JvmField var commandType = CommandType.Unknown
    @JvmField var dataType = DataType.Unknown
    @JvmField var characteristic:String? = null
    @JvmField var dataAsInteger:Int? = null
    /**
     * Left at 0 unless the integer constructor is used.
     */
    @JvmField var integerType = 0
    @JvmField var dataAsString:String? = null
    @JvmField var dataAsByteArray:ByteArray? = null

    enum class CommandType {Unknown, Read, Write, Notify}
    enum class DataType {Unknown, CharArray, ByteArray, Integer}

    /**
     * Runs as part of the primary constructor, so these fields are set before the body of any
     * secondary constructor runs.
     */
    init {
        this.commandType = commandType
        this.characteristic = characteristic
    }

    constructor(commandType: CommandType, characteristic:String, dataType: DataType) : this(commandType, characteristic) {
        this.dataType = dataType
    }

    constructor(commandType: CommandType, characteristic:String, dataType: DataType, value:String) : this(
            commandType, characteristic, dataType) {
        this.dataAsString = value
    }

    constructor(commandType: CommandType, characteristic:String, dataType: DataType, value: ByteArray) : this(
            commandType, characteristic, dataType) {
        this.dataAsByteArray = value
    }

    constructor(commandType: CommandType, characteristic:String, dataType: DataType, value:Int?, integerType:Int) : this(
            commandType, characteristic, dataType) {
        this.dataAsInteger = value
        this.integerType = integerType
    }

}
