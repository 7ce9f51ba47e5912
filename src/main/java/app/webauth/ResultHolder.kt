package app.webauth

// Handed to a delegate's impl with each callback: 3 for ClientDelegate, 4 for AuthDelegate.
class ResultHolder(val value: Int)
