/*
 * Binds a packing print request to one printer and keeps it bound across retries. attempt() reuses
 * the stored binding or creates and saves one from the chosen printer, then dispatches a new job
 * or polls the known job id, and saves the merged reply.
 */
package ru.elmelix.tds.core

class PackingPrintDispatch(
  private val client: PackingPrinterClient,
  private val store: PackingPrintStore,
) {
  /**
   * Return an existing binding without choosing a printer.
   */
  fun existing(
    owner: String,
    session: String,
    intent: String,
  ): PackingPrintBinding? =
    store.load(PackingPrintBinding.key(owner, session, intent))?.takeIf {
      // The key is a hash, so the stored ids are compared again and a mismatched record counts as
      // absent.
      it.owner == owner && it.sessionId == session && it.intentId == intent
    }

  /**
   * Starts a new job only after explicit printer choice.
   * An already-bound job is queried by durable job id.
   */
  fun attempt(
    t: TenantAddress,
    token: String,
    owner: String,
    session: String,
    intent: String,
    selected: PackingPrinter?,
  ): PackingPrintBinding {
    require(owner.isNotBlank() && session.isNotBlank() && intent.isNotBlank())
    // A not_admitted binding without a job id is dropped so a printer can be chosen again; any
    // other binding is reused and selected is ignored.
    val previous = existing(owner, session, intent)
      ?.takeUnless { it.state == "not_admitted" && it.jobId.isBlank() }
    val binding = previous ?: run {
      if (selected?.online != true) {
        throw IllegalArgumentException("Выберите подключённый принтер")
      }
      PackingPrintBinding(
        owner, session, intent, selected.printerId,
        printerName = selected.name, stationId = selected.stationId,
        stationName = selected.stationName, queue = selected.queue,
      ).also(store::save)
    }
    // A failed call becomes a reply without a job, so the binding keeps its job id and state and
    // only its message changes.
    val reply = runCatching {
      if (binding.jobId.isBlank()) client.dispatch(t, token, binding.printerId, session, intent)
      else client.job(t, token, binding.jobId)
    }.getOrElse {
      PackingPrintReply(message = "Нет связи; сохранён тот же запрос")
    }
    val job = reply.job
    // A job is accepted only on the bound printer and, once a job id is stored, only with that id.
    val updated = if (job != null && job.printerId == binding.printerId &&
      (binding.jobId.isBlank() || job.jobId == binding.jobId)
    ) binding.copy(jobId = job.jobId, state = job.state, message = "")
    else if (reply.notAdmitted && binding.jobId.isBlank()) {
      binding.copy(state = "not_admitted", message = reply.message)
    } else {
      binding.copy(message = reply.message.ifBlank { "Ответ не относится к выбранному заданию" })
    }
    store.save(updated)
    return updated
  }
}
