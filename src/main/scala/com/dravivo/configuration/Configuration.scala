package com.dravivo.configuration

import java.util.concurrent.ConcurrentHashMap

/**
  * A set of named settings. Each setting is registered with a type and a default; a configuration
  * update sets values by name, and a key reads the current value, or the default while none is set.
  */
class Configuration {
  private val values = new ConcurrentHashMap[String, Any]()

  protected def register[T](name: String, valueType: Configuration.ValueType[T], default: T): Configuration.Key[T] =
    new Configuration.Key[T](() => Option(values.get(name)).fold(default)(valueType))

  /** Sets the setting's value, as a configuration update does. */
  def update(name: String, value: Any): Unit = values.put(name, value)
}

object Configuration {
  type ValueType[T] = Any => T

  /** Reads a Boolean, or the text "true" or "false" in any case. */
  val BooleanType: ValueType[Boolean] = _.toString.toBoolean

  class Key[T] private[Configuration] (read: () => T) {
    def value(): T = read()
  }
}
