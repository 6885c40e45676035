package app.epg

/** Credenciais da sessão Xtream: servidor normalizado (esquema://host[:porta]), usuário e senha. */
data class Creds(val server: String, val username: String, val password: String)
