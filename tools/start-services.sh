#!/usr/bin/env bash
# Starts the services the app needs that run outside the JVM (see stubs/). The replacement API
# server runs inside the JVM of the start and of the tests.
set -euo pipefail
