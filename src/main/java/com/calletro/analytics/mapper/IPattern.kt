package com.calletro.analytics.mapper

/** The regular expressions of parameter mapping and URL rules: java.util.regex. */
typealias IPattern = java.util.regex.Pattern

typealias IMatcher = java.util.regex.Matcher
