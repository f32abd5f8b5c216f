/*
 * Reads a JSON configuration object into a TcpJsonLinesConfig and returns either that config or a
 * LoggingException. fromJson runs the per-parameter readers in a for-comprehension over Either, in
 * the order host, port, retry schedule, buffer size, time-out, no-delay. The first reader that
 * fails stops the chain, and its error is the one returned. Host and port are required. The other
 * four fall back to the companion's defaults when their key is absent.
 */
package com.dravivo.logging.impl.subscribers

import java.net.InetAddress

import com.dravivo.logging.LoggingException
import com.dravivo.logging.impl.Logging.{ErrorOr, JsonConfig}
import com.dravivo.logging.impl.subscribers.JsonLinesSubscriber.{RetryTimeOut, TimeOutConfig}
import com.dravivo.thirdparty.org.json.JSONException

import scala.collection.immutable.LazyList.continually
import scala.util.{Failure, Success, Try}

private[subscribers] case class TcpJsonLinesConfig(host: InetAddress, port: Int, retrySchedule: LazyList[RetryTimeOut],
                                                   bufferSize: Int, timeOut: Long, tcpNoDelay: Boolean)

private object TcpJsonLinesConfig {
  private val defaultBufferSize = 10000
  // Fibonacci back-off in seconds, then every 60 seconds; converted to milliseconds
  private val defaultRetrySchedule = {
    // As a lazy list, the default schedule can be infinite. It yields 0, 1000, 1000, 2000 … 34000
    // ms, then 60000 ms for every later retry.
    val fibonacciInit = LazyList(0L,1L,1L,2L,3L,5L,8L,13L,21L,34L)
    val retryContinually = fibonacciInit ++ continually(60L)
    retryContinually.map(_ * 1000L)
  }
  private val defaultTimeOut = 10L
  private val defaultTcpNoDelay = true

  private val ParamBufferSize = "buffer_size"
  private val ParamHost = "host"
  private val ParamPort = "port"
  private val ParamRetrySchedule = "retry_schedule"
  private val ParamTimeOut = "time_out"
  private val ParamNoDelay = "no_delay"

  def fromJson(jsonConfig: JsonConfig): ErrorOr[TcpJsonLinesConfig] = {
    // A null configuration becomes a Left immediately, so no parameter reader ever sees null.
    Option(jsonConfig)
      .toRight(new LoggingException("TcpJSonLinesSubscriber needs parameters 'host' and 'port'"))
      .flatMap(configParams =>
        for {
          h <- host(configParams)
          p <- port(configParams)
          r <- retryStrategy(configParams)
          b <- bufferSize(configParams)
          t <- timeOut(configParams)
          d <- tcpNoDelay(configParams)
        } yield TcpJsonLinesConfig(h, p, r, b, t, d)
      )
  }

  private def host(jsonObject: JsonConfig): ErrorOr[InetAddress] = {
    getValue(jsonObject, ParamHost)
      .flatMap(hostName =>
       Try(InetAddress.getByName(hostName.trim)).toEither
         .left.map(t => new LoggingException(s"Host name '$hostName' cannot be resolved to an IP address.", t))
      )
  }
  private def port(jsonObject: JsonConfig): ErrorOr[Int] = {
    getValue(jsonObject, ParamPort)
      .flatMap(port =>
        Try(port.toInt).toEither
          .left.map(_ => new LoggingException(s"TcpJSonLinesSubscriber needs parameter '${ParamPort}' to be an integer, was '${port}'"))
      )
  }

  private def retryStrategy(jsonObject: JsonConfig): ErrorOr[LazyList[RetryTimeOut]] = {
    // For example, "1, 2,5" gives LazyList(1, 2, 5), a finite schedule whose values are used as
    // given, without the seconds-to-milliseconds conversion. Any non-numeric entry, including an
    // empty one from a trailing comma, rejects the whole schedule.
    def parseAsLongs(s: String): Try[LazyList[Long]] = Try(LazyList.from(s.split(",").toList.map(_.trim.toLong)))

    optValue(jsonObject, ParamRetrySchedule) match {
      case None => Right(defaultRetrySchedule)
      case Some(schedule) =>
        parseAsLongs(schedule) match {
          case Failure(_) => Left(new LoggingException(s"TcpJSonLinesSubscriber '$ParamRetrySchedule' is invalid, was '$schedule'"))
          case Success(value) => Right(value)
        }
    }
  }

  private def bufferSize(jsonObject: JsonConfig): ErrorOr[Int] = {
    // optInt supplies the default when the key is absent. An explicit 0 or a negative value is
    // rejected.
    Try[Int](jsonObject.optInt(ParamBufferSize, defaultBufferSize)) match {
      case Success(value) if value <= 0 => Left(new LoggingException(s"TcpJSonLinesSubscriber '$ParamBufferSize' must be larger than '0', was '${jsonObject.opt(ParamBufferSize)}'"))
      case Success(value) => Right(value)
      case Failure(_) => Left(new LoggingException(s"TcpJSonLinesSubscriber '$ParamBufferSize' is invalid, was '${jsonObject.opt(ParamBufferSize)}'"))
    }
  }

  private def timeOut(jsonObject: JsonConfig): ErrorOr[TimeOutConfig] = {
    // A missing key makes get throw JSONException, which is read as "use the default of 10". A
    // value like "abc" fails toLong instead and is reported as invalid.
    Try(jsonObject.get(ParamTimeOut).toString.toLong) match {
      case Failure(_: JSONException) => Right(defaultTimeOut)
      case Success(value) => Right(value)
      case Failure(_) => Left(new LoggingException(s"TcpJSonLinesSubscriber '$ParamTimeOut' is invalid, was '${jsonObject.opt(ParamTimeOut)}'"))
    }
  }

  private def tcpNoDelay(jsonObject: JsonConfig): ErrorOr[Boolean] = {
    // toBoolean accepts only "true" or "false", ignoring case. A value like "yes" is reported as
    // invalid.
    Try(jsonObject.get(ParamNoDelay).toString.toBoolean) match {
      case Failure(_: JSONException) => Right(defaultTcpNoDelay)
      case Success(value) => Right(value)
      case Failure(_) => Left(new LoggingException(s"TcpJSonLinesSubscriber '$ParamNoDelay' is invalid, was '${jsonObject.opt(ParamNoDelay)}'"))
    }
  }

  /**
   * The stored value is converted with toString, so a numeric port 8080 arrives as "8080". Any
   * lookup failure is reported as a missing parameter.
   */
  private def getValue(jsonObject: JsonConfig, paramName: String): ErrorOr[String] = {
    (Try(jsonObject.get(paramName).toString) match {
      case Failure(_) => None
      case Success(value) => Some(value)
    }).toRight(new LoggingException(s"TcpJSonLinesSubscriber needs parameter '$paramName'"))
  }
  /**
   * The error is discarded, so an absent key gives None and the caller applies its default.
   */
  private def optValue(jsonObject: JsonConfig, paramName: String): Option[String] = {
    getValue(jsonObject, paramName) match {
      case Left(_) => None
      case Right(value) => Some(value)
    }
  }
}
